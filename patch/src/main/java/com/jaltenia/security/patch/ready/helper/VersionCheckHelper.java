/*
 * Reports the installed security-patch version to a cloud service. executeLogic first requires a
 * service URL, access key and access secret. It then builds a CloudVersionCheckReq from licence
 * data read by reflection, from Version info and from a loader version read off a task bean's
 * field, and posts it to the checkVersion path. Which licence classes are read depends on the
 * server version's first character. Every failure on this path is caught and logged, so callers
 * never receive an exception.
 */
package com.jaltenia.security.patch.ready.helper;

import com.jaltenia.core.Version;
import com.jaltenia.core.config.GlobalPropertiesCache;
import com.jaltenia.core.config.TokenProperties;
import com.jaltenia.security.patch.SecurityPatchVersion;
import com.jaltenia.security.patch.common.util.QysCloudRequestUtil;
import com.jaltenia.security.patch.common.util.QysSecurityAopUtils;
import com.jaltenia.security.patch.ready.dto.CloudVersionCheckReq;

import java.lang.reflect.Field;

import net.jaltenia.common.lang.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

/**
 * @description:版本号检查帮助类
 */
public class VersionCheckHelper {

    private static final Logger logger = LoggerFactory.getLogger(VersionCheckHelper.class);

    /**
     * 上报地址
     */
    private static final String CHECK_VERSION_ADDRESS = "/priv/checkVersion";

    /**
     * executeLogic
     * @param applicationContext
     */
    public static void executeLogic(ApplicationContext applicationContext) {
        // One try covers the check, the build and the post, so a failure in any of them ends the
        // call with an error log and nothing is retried.
        try {
            //初次检查
            initialCheck(applicationContext);
            //构造参数
            CloudVersionCheckReq cloudVersionCheckReq = buildParameter(applicationContext);
            //服务器远端地址
            String serviceUrl = QysCloudRequestUtil.getServiceUrl(applicationContext);
            //发送检查请求
            QysCloudRequestUtil.sendPostRequest(serviceUrl, CHECK_VERSION_ADDRESS, cloudVersionCheckReq, applicationContext);
            // The patch version logged here is the same constant placed in the request.
            logger.info("上报版本号信息成功！patchVersion:{},loaderVersion:{}", SecurityPatchVersion.VERSION, cloudVersionCheckReq.getLoaderVersion());
        }catch (Exception e) {
            logger.error("上报安全补丁包版本信息失败!",e);
        }
    }

    /**
     * 构造CloudVersionCheckReq参数
     * @param applicationContext
     * @throws Exception
     */
    private static CloudVersionCheckReq buildParameter(ApplicationContext applicationContext) throws Exception{
        String privVersion = Version.getServer();
        // Only the leading character is tested: a server version of "2.3" takes the first branch
        // and "3.1" takes the second. A null server version throws here, and executeLogic catches
        // it.
        if(privVersion.startsWith("2")){
            //2.x版本的License类路径
            return buildParameter("com.jaltenia.core.license.LicenseUtil","com.jaltenia.core.license.License", applicationContext);
        }else{
            //其它版本的License类路径
            return buildParameter("com.jaltenia.license.LicenseUtil","com.jaltenia.license.License", applicationContext);
        }
    }

    /**
     *
     * @param licenseUtilBeanPath licenseUtil的类路径+类名(bean)
     * @param licenseObjectPath license的类路径+类名(非bean)
     * @param applicationContext
     * @return
     * @throws Exception
     */
    private static CloudVersionCheckReq buildParameter(String licenseUtilBeanPath, String licenseObjectPath, ApplicationContext applicationContext) throws Exception{
        //【反射调用】调用Spring中bean的方法读取license
        Object license = QysSecurityAopUtils.invokeBeanMethod(applicationContext, licenseUtilBeanPath, "getFromFile", new Class<?>[]{}, new Object[]{});
        // A null licence aborts the build, so no request is sent.
        if(license == null){
            throw new Exception("license 缓存不存在");
        }

        //版本信息
        String privVersion = Version.getServer();
        // For example, server "4.0" with date "X.7" gives privVersionInfo "4.0.X.7", customized
        // true and customizedCode "X". A date of "7" has no dot, so it gives customized false and
        // an empty code.
        String privVersionInfo = Version.getServer() + "." + Version.getDate();
        Boolean customized = Version.getDate().contains(".");
        // The dot is escaped because split takes a regex. A date starting with a dot, such as
        // ".7", yields an empty first element and so an empty code.
        String customizedCode = customized ? Version.getDate().split("\\.")[0] : "";

        // The casts expect String results; any other type throws ClassCastException, which
        // executeLogic catches.
        String token = (String)QysSecurityAopUtils.invokeObjectMethod(licenseObjectPath, "getToken", new Class<?>[]{}, license, new Object[]{});
        String identifier = (String)QysSecurityAopUtils.invokeObjectMethod(licenseObjectPath, "getIdentifier", new Class<?>[]{}, license, new Object[]{});

        // This call never throws, so a missing loader version still lets the report go out with an
        // empty string.
        String loaderVersion = getLoaderVersion(applicationContext);
        return new CloudVersionCheckReq(token,identifier, SecurityPatchVersion.VERSION,
                privVersion, privVersionInfo, customized, customizedCode,loaderVersion);
    }

    /**
     * 初次参数检查
     * @param applicationContext
     * @throws Exception
     */
    private static void initialCheck(ApplicationContext applicationContext) throws Exception {
        // The service URL is read here and read again in executeLogic before posting.
        String serviceUrl = QysCloudRequestUtil.getServiceUrl(applicationContext);
        //服务地址、Key、Secret缺一不可，否则无法调用
        if(StringUtils.isAnyBlank(serviceUrl,getAccessKey(applicationContext),getAccessSecret(applicationContext))){
            // Because executeLogic catches this, an inactive system only logs an error and sends
            // nothing.
            throw new Exception("系统尚未激活，方法不可用");
        }
    }

    /**
     * 获取系统当前ACCESSKEY
     * @param applicationContext
     * @return
     */
    private static String getAccessKey(ApplicationContext applicationContext) {
        //取值
        GlobalPropertiesCache globalPropertiesCache = applicationContext.getBean(GlobalPropertiesCache.class);
        //激活key与Secret
        TokenProperties tokenProperties = globalPropertiesCache.get().getTokenProperties();
        // With no TokenProperties this returns null, which initialCheck includes in its blank
        // check.
        return tokenProperties != null ? tokenProperties.getToken() : null;
    }

    /**
     * 获取系统当前ACCESSSECRET
     * @param applicationContext
     * @return
     */
    private static String getAccessSecret(ApplicationContext applicationContext) {
        //取值
        GlobalPropertiesCache globalPropertiesCache = applicationContext.getBean(GlobalPropertiesCache.class);
        //激活key与Secret
        TokenProperties tokenProperties = globalPropertiesCache.get().getTokenProperties();
        return tokenProperties != null ? tokenProperties.getSecret() : null;
    }

    /**
     * 获取Loader版本号
     * @param applicationContext
     * @return
     */
    private static String getLoaderVersion(ApplicationContext applicationContext){
        // Returned when the field exists but holds null.
        String version = "";
        // Catching Throwable covers a missing bean (getBean throws) and a missing field (findField
        // returns null, so setAccessible throws). Each case is reduced to a warning and an empty
        // string.
        try {
            //获取任务类Bean
            Object securityPatchAutoUpgradeTask = applicationContext.getBean("securityPatchAutoUpgradeTask");
            //获取LOADER_VERSION字段
            Field field = ReflectionUtils.findField(securityPatchAutoUpgradeTask.getClass(), "LOADER_VERSION");
            //允许访问私有字段
            field.setAccessible(true);
            //获取字段值
            Object result = ReflectionUtils.getField(field, securityPatchAutoUpgradeTask);
            //返回字段值
            if(result == null){
                return version;
            }
            // Non-String values are turned into text through their own toString.
            return result.toString();
        } catch (Throwable throwable) {
            logger.warn("获取loader版本号异常！",throwable);
            return "";
        }
    }
}
