package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * 发给远程设备的 MQTT 消息：{"action":..,"cid":..,"msgid":..}，设备回复时带回 msgid
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VallafenMsg {
    public static ObjectMapper omapper = JsonUtils.getObjectMapper();

    public String action;
    public String cid;
    public String msgid;

    protected VallafenMsg() {
    }

    public VallafenMsg(String action) {
        this.action = action;
        this.msgid = UUID.randomUUID().toString().replace("-", "");
    }

    @JsonIgnore
    public String getSendMsg() {
        try {
            return omapper.writeValueAsString(this);
        } catch (Exception e) {
            VLog.e("VallafenMsg", e);
            return "{}";
        }
    }

    /**
     * 发给另一个用户的消息，外层带上发送方，内层为原消息
     */
    public static String creatToUserMsg(String to, String from, String msg) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("to", to);
            jobj.put("from", from);
            jobj.put("msg", msg);
        } catch (Exception e) {
            VLog.e("VallafenMsg", e);
        }
        return jobj.toString();
    }
}
