/*
 * Serves a version-information HTML page at one configured path, and only to a user with a session
 * in the "console" application. doQvdLogic checks the path first and then the session. It gathers
 * the current time, the server version, the bundled patch version, a cloud-fetched patch version
 * and a loader version read by reflection from a bean. It fills these into an HTML template and
 * writes the page. checkUserInnerUser fills the shared static applicationContext, and
 * getLoaderVersion reads that same field, so it must only be called after the session check has
 * passed.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.core.Version;
import com.jaltenia.security.authc.AuthenticatedToken;
import com.jaltenia.security.patch.SecurityPatchVersion;
import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.filter.helper.CloudVersionFetchHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

public class SecurityVersionInfoLogic implements IQvdFilterLogic {

    private static final Logger         logger            = LoggerFactory.getLogger(SecurityVersionInfoLogic.class);

    /**
     * Read once at class load from the resource key; the normalized request path must equal it
     * exactly, not merely start with it.
     */
    private static final String         URL               = SecurityResourceOperator.getStringWithKey("SecurityVersionInfoLogic.URL");

    private static final DateTimeFormatter formatter       = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Filled lazily on the first check and shared by all instances; if fetching fails it stays
     * null, so the next request tries again.
     */
    private static ApplicationContext   applicationContext;

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        String url = JalteniaURIStringUtils.uriProcessor(request);

        // The && order means the session lookup runs only for the version-page path, so other
        // requests never touch the sessionManager bean.
        if (URL.equals(url) && checkUserInnerUser(request)) {
            // Formatted with the pattern above, e.g. a moment at 9:05:03 on the 7th of March
            // renders with zero-padded fields as yyyy-MM-dd 09:05:03.
            String CURRENT_TIME = LocalDateTime.now().format(formatter);
            String PRIV_CURRENT_VERSION = Version.getServer();
            String CURRENT_PATCH_VERSION = SecurityPatchVersion.VERSION;
            // Fetched on every page request, passing the server version so the cloud side can
            // answer for that release.
            String CLOUD_PATCH_VERSION = CloudVersionFetchHelper.getVersionInfoCloud(PRIV_CURRENT_VERSION);
            // A fixed literal, not read from any setting.
            String AUTO_UPGRADE_STATUS = "是";

            String html = SecurityResourceOperator.getSecurityHtml();
            // Only an empty cloud version blanks the status. Otherwise the two versions are
            // compared as plain strings. For example, current "1.2" with cloud "1.2" gives the
            // first message, and cloud "1.3" gives the second.
            String NEED_UPGRADE = "".equals(CLOUD_PATCH_VERSION) ? "" : CURRENT_PATCH_VERSION.equals(CLOUD_PATCH_VERSION) ? "已是最新版本" : "存在风险，需要更新";
            // Safe to call here because checkUserInnerUser has just set applicationContext on this
            // same path.
            String LOADER_VERSION = getLoaderVersion();

            // setParam takes alternating placeholder-name and value arguments, so each name must
            // stay directly before its value.
            SecurityResponseHelper.writerHtmlInfo(response, SecurityResponseHelper.setParam(html, "CURRENT_TIME", CURRENT_TIME, "CURRENT_PATCH_VERSION", CURRENT_PATCH_VERSION,
                                                                                            "CLOUD_PATCH_VERSION", CLOUD_PATCH_VERSION, "AUTO_UPGRADE_STATUS", AUTO_UPGRADE_STATUS,
                                                                                            "PRIV_CURRENT_VERSION", PRIV_CURRENT_VERSION, "NEED_UPGRADE", NEED_UPGRADE,
                                                                                            "LOADER_VERSION", LOADER_VERSION));
            // Set only after the page has been written, so a failed write leaves the request
            // unflagged.
            JalteniaURIStringUtils.setExecutedFlag(request, 1);
        }
    }

    // Only logged-in users of the console application may see the version page
    private boolean checkUserInnerUser(HttpServletRequest request) {
        // A failure to obtain the context is logged and denies access rather than throwing out of
        // the filter.
        if (applicationContext == null) {
            try {
                applicationContext = CommonUtils.getApplicationContext();
            } catch (Exception e) {
                logger.error("获取ApplicationContext 失败！");
                return false;
            }
        }
        // The application name comes from the spring.application.name environment property; any
        // other name, or a missing one, denies.
        if (applicationContext == null || !"console".equals(applicationContext.getEnvironment().getProperty("spring.application.name"))) {
            return false;
        } else {
            try {
                Object sessionManager = applicationContext.getBean("sessionManager");
                // The sessionManager bean is only known by name, so its load(HttpServletRequest)
                // method is found and invoked reflectively; a null token means no session.
                Method loadMethod = ReflectionUtils.findMethod(sessionManager.getClass(), "load",
                                                            new Class[] { HttpServletRequest.class });
                AuthenticatedToken token = (AuthenticatedToken) ReflectionUtils.invokeMethod(loadMethod, sessionManager, request);
                if (token == null){
                    return false;
                }
            }catch (Exception e){
                logger.warn("权限校验异常！", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a field named LOADER_VERSION from the securityPatchAutoUpgradeTask bean, including a
     * private one thanks to setAccessible. The result is "" when the value is null. It is also ""
     * when anything fails, since Throwable is caught: a missing bean, or a null Field from
     * findField that then fails on setAccessible.
     */
    private String getLoaderVersion() {
        String version = "";
        try {
            Object securityPatchAutoUpgradeTask = applicationContext.getBean("securityPatchAutoUpgradeTask");
            Field field = ReflectionUtils.findField(securityPatchAutoUpgradeTask.getClass(), "LOADER_VERSION");
            field.setAccessible(true);
            Object o = ReflectionUtils.getField(field, securityPatchAutoUpgradeTask);
            if (o == null){
                return version;
            }
            version = o.toString();
        }catch (Throwable e){
            logger.warn("获取loader版本号异常！", e);
            return "";
        }
        return version;
    }

    static {
        // Runs once when the class is loaded, after the static fields above are initialized.
        logger.info("注册SecurityVersionInfoLogic拦截器成功！将对SecurityVersionInfoLogic进行拦截！");
    }
}
