/*
 * Holds one string, used as Device's label; parse stores null as an empty value, and serialize
 * returns the value as stored.
 */
package app.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.utils.StringUtils;

public class ValueHolder {
    private String value = "";

    private void validate() {
        if (StringUtils.isEmpty(value)) {

        }
    }

    /**
     * 此注解标明此方法不可被序列化
     *
     * @return
     */
    @JsonIgnore
    public String serialize() {
        return value;
    }

    public void parse(String str) {
        value = str;
        if (str == null)
            value = "";
        validate();
    }
}
