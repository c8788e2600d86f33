/*
 * Lets requests to configured risk paths through on the "webapp" application only while a cache
 * marker written by an earlier precondition request is still alive. A precondition request whose
 * query string, and for servers below 4.3.4 also its path, matches the version-specific pattern
 * stores the marker under the class name for 600 seconds. A risk request with no marker gets a
 * forbidden JSON response and is flagged executed. Everything is gated by ENABLE, fixed at class
 * load from the server version. The context and cache client are lazy static fields. checkPlatform
 * fills the context before checkSimpleCacheClient reads it, an order kept by the && chains.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.core.Version;
import com.jaltenia.core.cache.SimpleCacheClient;
import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

public class SweepCodePreventLogic implements IQvdFilterLogic {
    private static final Logger logger = LoggerFactory.getLogger(SweepCodePreventLogic.class);

    /**
     * Both query patterns are stored base64-encoded in resources and are trimmed before being
     * compiled once below.
     */
    private static final String            OVER_434_REGEX                  = SecurityResourceOperator.getStringWithKeyBase64("SweepCodePreventLogic.OVER_434_REGEX").trim();

    private static final String            LOWER_434_REGEX                 = SecurityResourceOperator.getStringWithKeyBase64("SweepCodePreventLogic.LOWER_434_REGEX").trim();

    private static final String            LOWER_URI                       = SecurityResourceOperator.getStringWithKey("SweepCodePreventLogic.LOWER_URI").trim();

    private static final String            LOWER_URI_API                       = SecurityResourceOperator.getStringWithKey("SweepCodePreventLogic.LOWER_URI_API").trim();

    /**
     * Cache method names come from resources and are resolved by reflection with the signatures
     * (String, Serializable, int) for put and (String) for get.
     */
    private static final String            CACHE_PUT_METHOD                = SecurityResourceOperator.getStringWithKey("SweepCodePreventLogic.METHOD_1");

    private static final String            CACHE_GET_METHOD                = SecurityResourceOperator.getStringWithKey("SweepCodePreventLogic.METHOD_2");

    private static final Pattern           OVER_434_PATTERN                = Pattern.compile(OVER_434_REGEX);

    private static final Pattern           LOWER_434_PATTERN               = Pattern.compile(LOWER_434_REGEX);

    private static final Pattern           LOWER_URL_PATTERN               = Pattern.compile(LOWER_URI);

    private static final Pattern           LOWER_URI_API_PATTERN               = Pattern.compile(LOWER_URI_API);

    /**
     * The server version must be one of the exact strings in supportedVersions; for example
     * "4.3.8" or "4.2.1" leaves the whole logic inactive.
     */
    private static final Boolean           ENABLE                          = supportedVersions().contains(Version.getServer());
    /**
     * Filled by the static block at the end of the class, which runs after these field
     * initializers.
     */
    private static final List<String>      RISK_URI                        = new ArrayList<>();

    private static final List<String>      PRECONDITION_URI                = new ArrayList<>();

    /**
     * The class name is used as both the cache key and the stored value of the marker.
     */
    private static final String            CODE                            = SweepCodePreventLogic.class.getName();

    private static SimpleCacheClient       simpleCacheClient;

    private static ApplicationContext      applicationContext;

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        String queryString = request.getQueryString();

        // A matching precondition request marks the cache for 600 seconds; risk requests are only let through while the mark exists
        if (ENABLE && JalteniaURIStringUtils.ListStartWithStr(PRECONDITION_URI, url) && checkPlatform("webapp")
            && checkSimpleCacheClient()) {
            // For 4.3.4 and later only the query string is tested, and a request without a query
            // never sets the marker. For example, compareVersions("4.3.5", "4.3.4") returns 1 and
            // takes this branch.
            if ( compareVersions(Version.getServer(), "4.3.4")>=0 && queryString != null && OVER_434_PATTERN.matcher(queryString).matches()) {
                ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(SimpleCacheClient.class, CACHE_PUT_METHOD, new Class[] {
                        String.class, Serializable.class, int.class }), simpleCacheClient, new Object[] { CODE, CODE, 600 });
            }else if(compareVersions(Version.getServer(), "4.3.4")<0 && (LOWER_URL_PATTERN.matcher(url).matches() || LOWER_URI_API_PATTERN.matcher(url).matches()) && queryString != null && LOWER_434_PATTERN.matcher(queryString).matches()){
                // Below 4.3.4 the path must match either lower pattern and the query the lower
                // query pattern; a matching request refreshes the 600-second lifetime.
                ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(SimpleCacheClient.class, CACHE_PUT_METHOD, new Class[] {
                        String.class, Serializable.class, int.class }), simpleCacheClient, new Object[] { CODE, CODE, 600 });
            }
        }

        // Runs after the precondition step, so a request whose path starts with entries of both
        // lists can set the marker and then pass this check.
        if (ENABLE && JalteniaURIStringUtils.ListStartWithStr(RISK_URI, url) && checkPlatform("webapp") && checkSimpleCacheClient()) {
            Object result = ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(SimpleCacheClient.class, CACHE_GET_METHOD, new Class[] {
                String.class }), simpleCacheClient, new Object[] { CODE });

            // Null means the marker was never stored or has expired after its 600 seconds.
            if (result == null) {
                logger.warn("匹配到攻击:{}", url);
                SecurityResponseHelper.writeForbiddenJson(response, url);
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
            }
        }
    }

    /**
     * Returns a new fixed-size list on each call; matching against it is by exact string, so "4.3"
     * does not match "4.3.0".
     */
    public static List<String> supportedVersions() {
        String[] versions = { "4.2.2", "4.2.3", "4.2.4", "4.2.5", "4.2.6", "4.2.7", "4.2.8", "4.2.9",
                "4.2.10", "4.3.0", "4.3.1", "4.3.2", "4.3.3", "4.3.4", "4.3.5", "4.3.6", "4.3.7"};
        return Arrays.asList(versions);
    }

    /**
     * Compares dot-separated parts numerically, treating missing parts as 0. "4.3" vs "4.3.0"
     * gives 0. "4.2.10" vs "4.3.4" stops at the second part, 2 < 3, and returns -1. A part that is
     * not a plain integer, such as "4-rc", makes parseInt throw NumberFormatException.
     */
    public static int compareVersions(String version1, String version2) {
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");

        int maxLength = Math.max(v1Parts.length, v2Parts.length);

        for (int i = 0; i < maxLength; i++) {
            int num1 = i < v1Parts.length ? Integer.parseInt(v1Parts[i]) : 0;
            int num2 = i < v2Parts.length ? Integer.parseInt(v2Parts[i]) : 0;

            if (num1 != num2) {
                return Integer.compare(num1, num2);
            }
        }
        return 0;
    }

    /**
     * Relies on applicationContext having been set by checkPlatform; with no context it returns
     * false. Once the client is cached, later calls skip the lookup.
     */
    public boolean checkSimpleCacheClient() {
        if (simpleCacheClient == null) {
            if (applicationContext == null || applicationContext.getBean("simpleCacheClient") == null) {
                return false;
            }
            simpleCacheClient = (SimpleCacheClient) applicationContext.getBean("simpleCacheClient");
        }
        return true;
    }

    /**
     * Unlike the other checks, a failure to get the context returns true. In that case
     * applicationContext is still null, so checkSimpleCacheClient then returns false and neither
     * step of doQvdLogic runs.
     */
    private boolean checkPlatform(String platform) {
        if (applicationContext == null) {
            try {
                applicationContext = CommonUtils.getApplicationContext();
            } catch (Exception e) {
                logger.error("获取ApplicationContext 失败！");
                return true;
            }
        }
        if (applicationContext == null || !platform.equals(applicationContext.getEnvironment().getProperty("spring.application.name"))) {
            return false;
        }
        return true;
    }

    static {
        // Both lists are loaded once per class load; changing the resources needs a reload of the
        // class to take effect.
        RISK_URI.addAll(SecurityResourceOperator.getUriListWithKey("SweepCodePreventLogic.RISK_URI"));
        PRECONDITION_URI.addAll(SecurityResourceOperator.getUriListWithKey("SweepCodePreventLogic.PRE_URI"));
        logger.info("注册SweepCode拦截器成功！将对SweepCode进行拦截！");
    }
}
