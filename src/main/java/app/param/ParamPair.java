/*
 * Holds a request parameter's key and value, plus a formatted copy of a third object: Integer,
 * Long or Double as plain text, anything else single-quoted, null leaves it null.
 */
package app.param;

/**
 * 请求参数对
 */
public class ParamPair {
    public String  key;
    public String  value;
    public String  formattedValue; //带格式的值
    
    public ParamPair(String key,String value,Object objValue) {
        this.key = key;
        this.value = value;
        if(null != objValue){
            if(objValue instanceof Integer || objValue instanceof Long || objValue instanceof Double) {
                formattedValue = String.valueOf(objValue);
            }else{
                formattedValue = "'"+ objValue +"'";
            }
        }
    }

}
