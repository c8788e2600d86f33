/*
 * Asks a cloud gateway which security patch version matches the local server's major.minor version
 * and returns that version string. It builds a single privVersion parameter and posts it to the
 * service URL taken from the application context. It parses the reply with the shared
 * ObjectMapper. Every failure is reported as an empty string.
 */
package com.jaltenia.security.patch.filter.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltenia.core.Version;
import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.QysCloudRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述:
 * 云端版本获取
 */
public class CloudVersionFetchHelper {
    private static final Logger logger = LoggerFactory.getLogger(CloudVersionFetchHelper.class);

    /**
     * Shared by all calls.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /** 版本检查网关前缀 */
    private static final String CHECK_VERSION_URL_PREFIX = "https://gw.example.";

    /** 版本检查地址 */
    private static final String CHECK_VERSION_ADDRESS = "/priv/fetchSecurityPatchVersionInfoByPrivVersion";

    /**
     * Returns "" when the body is null, the code is non-zero, the result is null, or anything is
     * thrown inside the try.
     */
    public static String getVersionInfoCloud(String baseVersion){
        String versionReturn = "";
        // The cut position comes from Version.getServer(), not from baseVersion: for "4.3.5",
        // indexOf(".",2) is 3, giving "4.3". This runs before the try, so an index error reaches
        // the caller.
        String versionStr = baseVersion.substring(0,Version.getServer().indexOf(".",2));
        Map<String,String> params = new HashMap<String,String>();
        params.put("privVersion",versionStr);
        try {
            String serviceUrl = QysCloudRequestUtil.getServiceUrl(CommonUtils.getApplicationContext());
            String body = QysCloudRequestUtil.sendPostRequest(serviceUrl, CHECK_VERSION_ADDRESS, params, CommonUtils.getApplicationContext());
            if (body == null){
                return versionReturn;
            }
            CloudSecurityPatchResponse response = objectMapper.readValue(body,CloudSecurityPatchResponse.class);
            // A code of 0 with a non-null result is the only case treated as success.
            if (response.getCode() != 0 ||  response.getResult() == null){
                return versionReturn;
            }
            return response.getResult().getVersion();
        }catch (Throwable e) {
            logger.error("获取远端版本信息失败！",e);
        }
        return versionReturn;
    }
}
