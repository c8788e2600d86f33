/*
 * Denies configured risk paths with a forbidden JSON response when a Boolean getter on the
 * webapp's GlobalProperties, named in resources, returns false. Every lookup failure allows the
 * request: no context, no globalPropertiesCache bean, null properties, an application other than
 * "webapp", or no such getter. The context and cache bean are cached in static fields after the
 * first successful lookup.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.core.config.GlobalProperties;
import com.jaltenia.core.config.GlobalPropertiesCache;
import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

public class UAPreventLogic implements IQvdFilterLogic {
    private static final Logger      logger             = LoggerFactory.getLogger(UAPreventLogic.class);

    private static final List<String>     RISK_URI           = new ArrayList<>();

    /**
     * Name of a no-argument getter on GlobalProperties, resolved by reflection on every check.
     */
    private static final String           METHOD             = SecurityResourceOperator.getStringWithKey("UAPreventLogic.METHOD");

    private static GlobalPropertiesCache  globalPropertiesCache;

    private static ApplicationContext     applicationContext;

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

        String url = JalteniaURIStringUtils.uriProcessor(request);

        // Membership uses ListHaveStr, unlike the prefix match used by other logic classes.
        if (JalteniaURIStringUtils.ListHaveStr(RISK_URI, url)) {
            // Applied to every request on a risk path, including allowed ones, so the encoding is
            // in place before later code reads parameters.
            request.setCharacterEncoding("UTF-8");
            if (!checkCacheStatus()) {
                logger.warn("安全拦截！不允许访问！！");
                // Here the flag is set before the response is written, the reverse of the order in
                // SweepCodePreventLogic.
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
                SecurityResponseHelper.writeForbiddenJson(response, url);
            }
        }
    }

    // Access is allowed unless the webapp's global properties report the configured flag as false
    private boolean checkCacheStatus() {

        if (applicationContext == null) {
            try {
                applicationContext = CommonUtils.getApplicationContext();
            } catch (Exception e) {
                logger.error("获取ApplicationContext 失败！");
                return true;
            }
        }

        if (globalPropertiesCache == null) {
            // containsBean is checked first so a missing bean allows the request instead of
            // throwing from getBean.
            if (applicationContext == null || !applicationContext.containsBean("globalPropertiesCache")) {
                return true;
            }
            globalPropertiesCache = (GlobalPropertiesCache) applicationContext.getBean("globalPropertiesCache");
        }

        // Read on every check, so a change in the cached properties takes effect on the next
        // request without restarting.
        GlobalProperties globalProperties = globalPropertiesCache.get();

        if (globalProperties != null) {
            if (!"webapp".equals(applicationContext.getEnvironment().getProperty("spring.application.name"))) {
                return true;
            }
            // findMethod with only a name looks for a method with no parameters; a getter that
            // takes arguments is not found and the request is allowed.
            Method getter = ReflectionUtils.findMethod(GlobalProperties.class, METHOD);
            if (getter != null) {
                return (Boolean) ReflectionUtils.invokeMethod(getter, globalProperties);
            }
        }
        return true;
    }

    static {
        RISK_URI.addAll(SecurityResourceOperator.getUriListWithKey("UAPreventLogic.RISK_URI"));
        logger.info("注册UAPreventLogic拦截器成功！");
    }
}
