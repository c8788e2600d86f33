/*
 * Plain request object holding the values the version check posts to the cloud service: licence
 * token and identifier, patch version, server version and its detailed form, a customization flag
 * and code, and the loader version. VersionCheckHelper fills it through the all-arguments
 * constructor and hands it to QysCloudRequestUtil.sendPostRequest. No field is validated, and any
 * field may be null.
 */
package com.jaltenia.security.patch.ready.dto;

/**
 * @description:云端版本检查请求参数
 */
public class CloudVersionCheckReq{
    //授权标识
    private String token;
    //部署包标识
    private String identifier;
    //补丁包版本号
    private String patchVersion;
    //大版本号
    private String privVersion;
    //小版本号信息
    private String privVersionInfo;
    //是否定制版
    private Boolean customized;
    //定制号
    private String customizedCode;
    //loader版本号
    private String loaderVersion;

    /**
     * 无参数构造器
     */
    public CloudVersionCheckReq(){
    }

    /**
     * 满参数构造器
     */
    public CloudVersionCheckReq(String token, String identifier, String patchVersion, String privVersion,
                                String privVersionInfo, Boolean customized, String customizedCode,
                                String loaderVersion) {
        // Fields are assigned in parameter order. Seven of the eight parameters are Strings, so
        // swapped arguments at a call site still compile, and callers must follow this exact
        // order.
        this.token = token;
        this.identifier = identifier;
        this.patchVersion = patchVersion;
        this.privVersion = privVersion;
        this.privVersionInfo = privVersionInfo;
        // customized is a boxed Boolean. It stays null when the no-argument constructor is used
        // and the setter is never called, and unboxing it in that state throws.
        this.customized = customized;
        this.customizedCode = customizedCode;
        this.loaderVersion = loaderVersion;
    }

    /**
     * getter与setter方法
     */
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public String getIdentifier() {
        return identifier;
    }
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    public String getPatchVersion() {
        return patchVersion;
    }
    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }
    public String getPrivVersion() {
        return privVersion;
    }
    public void setPrivVersion(String privVersion) {
        this.privVersion = privVersion;
    }
    public String getPrivVersionInfo() {
        return privVersionInfo;
    }
    public void setPrivVersionInfo(String privVersionInfo) {
        this.privVersionInfo = privVersionInfo;
    }
    public Boolean getCustomized() {
        return customized;
    }
    public void setCustomized(Boolean customized) {
        this.customized = customized;
    }
    public String getCustomizedCode() {
        return customizedCode;
    }
    public void setCustomizedCode(String customizedCode) {
        this.customizedCode = customizedCode;
    }

    public String getLoaderVersion() {
        return loaderVersion;
    }

    public void setLoaderVersion(String loaderVersion) {
        this.loaderVersion = loaderVersion;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and null fields print as null; customized is
        // printed without quotes.
        return "CloudVersionCheckReq{" +
                "token='" + token + '\'' +
                ", identifier='" + identifier + '\'' +
                ", patchVersion='" + patchVersion + '\'' +
                ", privVersion='" + privVersion + '\'' +
                ", privVersionInfo='" + privVersionInfo + '\'' +
                ", customized=" + customized +
                ", customizedCode='" + customizedCode + '\'' +
                '}';
    }
}
