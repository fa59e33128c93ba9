/*
 * Mutable holder pairing an int state, which starts at 1 unless the constructor is given one, with
 * an arbitrary attached object.
 */
package alarm;

public class Alarm {
    public int state     = 1;
    public Object  obj;

    public Alarm(){

    }
    public Alarm(int state){
        this.state = state;
    }
    @Override
    public String toString() {
        return "Alarm [state=" + this.state + ", obj=" + obj + "]";
    }
}
