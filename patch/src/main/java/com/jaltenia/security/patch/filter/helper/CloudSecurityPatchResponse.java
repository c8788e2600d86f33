/*
 * Holds the cloud's reply to a patch version query as a Jackson bean. Unknown fields in the reply
 * and in its result are ignored, so only code and result.version are read.
 */
package com.jaltenia.security.patch.filter.helper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 云端安全补丁版本查询的返回：{"code":0,"result":{"version":...}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudSecurityPatchResponse {

    private int code;

    private Result result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * A reply without a result object leaves getResult null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {

        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
