/*
 * Holds one public mutable int, which is 0 unless the constructor sets it.
 */
package gps;

public class IntHolder {
	
	public int value;
	
	public IntHolder(){
		
	}
	
	public IntHolder(int value){
		this.value = value;
	}
}
