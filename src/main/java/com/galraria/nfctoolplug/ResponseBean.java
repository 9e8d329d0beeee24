/*
 * Builds the code/msg JSON that reports a result to the caller. RespCode pairs each string code
 * with its message, error looks the message up by code, and toJson puts both fields into a
 * fastjson JSONObject.
 */
package com.galraria.nfctoolplug;

import com.alibaba.fastjson.JSONObject;

public class ResponseBean {

    public enum RespCode {
        SUCCESS("100", "成功"),
        TAG_DIS_CONN("101", "标签未连接"),
        TAG_ERROR("102", "不能读取标签"),
        TAG_READ_ONLY("103", "标签只读"),
        PWD_ERROR("104", "标签密码错误");

        private final String code;
        private final String msg;

        RespCode(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }
    }

    private final String code;
    private final String msg;

    private ResponseBean(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static ResponseBean error(String code) {
        for (RespCode respCode : RespCode.values()) {
            if (respCode.code.equals(code)) {
                return new ResponseBean(code, respCode.msg);
            }
        }
        // A code that no RespCode has, null included, keeps that code with an empty msg instead of
        // failing.
        return new ResponseBean(code, "");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        return json;
    }
}
