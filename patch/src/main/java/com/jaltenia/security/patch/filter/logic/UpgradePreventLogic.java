/*
 * Forbids requests under the configured upgrade path prefixes. Such a request passes only if its
 * path is in the exclude list, the manual-upgrade property is "true", or the application is named
 * "open". At class load the lists are filled, VersionCheckHelper runs with the application
 * context, and the manual flag is read. A failure there is only logged, which leaves manual null,
 * so interception stays active.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;
import com.jaltenia.security.patch.ready.helper.VersionCheckHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

public class UpgradePreventLogic implements IQvdFilterLogic {
    private static final Logger logger = LoggerFactory.getLogger(UpgradePreventLogic.class);

    private static final List<String> RISK_UPGRADE_URI = new ArrayList<>();
    private static final List<String> RISK_UPGRADE_EXCLUDE_URI = new ArrayList<>();

    private static final int DEFAULT_ORDER = -1;
    private Environment environment;
    /**
     * Read once at class load, so changing jaltenia.upgrade.manual later has no effect until the
     * class is loaded again.
     */
    private static String manual;

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        String url = JalteniaURIStringUtils.uriProcessor(request);

        if (JalteniaURIStringUtils.ListStartWithStr(RISK_UPGRADE_URI, url)){

            // Exclusions are tested with ListContainsStr after the prefix match, so an excluded
            // path returns without any response being written.
            if (JalteniaURIStringUtils.ListContainsStr(RISK_UPGRADE_EXCLUDE_URI, url)){
                return;
            }

            // Manual upgrade mode disables the interception
            if ("true".equals(manual)){
                return;
            }

            // Only the "open" application may use these paths; all other applications get the
            // forbidden response.
            if (!checkPlatform("open")){
                logger.info("拦截的url: {}",url);
                SecurityResponseHelper.writeForbiddenJson(response, url);
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
            }
        }
    }

    /**
     * The context is fetched on every call rather than cached. Any failure, including a null
     * context, is rethrown as RuntimeException and propagates out of doQvdLogic.
     */
    private boolean checkPlatform(String platform) {
        ApplicationContext applicationContext;
        try {
            applicationContext = CommonUtils.getApplicationContext();
            if (!platform.equals(applicationContext.getEnvironment().getProperty("spring.application.name"))) {
                return false;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }


    static {
        RISK_UPGRADE_URI.addAll(SecurityResourceOperator.getUriListWithKey("UpgradePreventLogic.RISK_UPGRADE_URI"));
        RISK_UPGRADE_EXCLUDE_URI.addAll(SecurityResourceOperator.getUriListWithKey("UpgradePreventLogic.RISK_UPGRADE_EXCLUDE_URI"));
        try {
            // If executeLogic throws, the manual property is never read and keeps its null
            // default.
            VersionCheckHelper.executeLogic(CommonUtils.getApplicationContext());
            manual = CommonUtils.getApplicationContext().getEnvironment().getProperty("jaltenia.upgrade.manual");
        } catch (Exception e) {
            logger.error("上报对象初始化失败！", e);
        }
        logger.info("注册upgrade拦截器成功！将对upgrade,update相关url进行拦截！");
    }
}
