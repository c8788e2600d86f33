/*
 * Servlet filter that confines users carrying the "QVD-12" registrationId to the retrieval pages.
 * Each request's Tenant principal is resolved to its Quser, and users without the marker pass
 * straight through. A marked user passes for BASIC_PATHS prefixes, URLs starting with /retrieve,
 * or RETRIEVE_WHITELIST_PATHS reached from a Referer containing /retrieve. Any other request has
 * its session expired and is redirected to /login. The two prefix lists are static and filled on
 * ContextRefreshedEvent, so before that only /retrieve passes for a marked user.
 */
package com.jaltenia.security.patch.qvd.component;

import com.jaltenia.security.authc.AuthenticatedToken;
import com.jaltenia.security.authc.SessionManager;
import com.jaltenia.security.core.SecurityUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.qvd.IQvd;
import com.jaltenia.security.patch.qvd.QvdFilter;
import com.jaltenia.security.web.RedirectStrategy;
import com.jaltenia.tenant.Tenant;
import com.jaltenia.user.User;
import com.jaltenia.web.token.Quser;
import com.jaltenia.web.token.QuserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jaltenia.common.lang.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@QvdFilter
@Component
public class Qvd12Filter extends OncePerRequestFilter implements Ordered, IQvd, ApplicationListener<ContextRefreshedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(Qvd12Filter.class);

    // 必须保持 registrationid="QVD-12"
    private static final String USER_FROZEN_IDENTIFY = "QVD-12";

    /**
     * URI prefixes a marked user may reach whatever the Referer is.
     */
    private static final List<String> BASIC_PATHS = new ArrayList<String>();

    /**
     * URI prefixes a marked user may reach only when the Referer contains /retrieve.
     */
    private static final List<String> RETRIEVE_WHITELIST_PATHS = new ArrayList<String>();

    // 状态相关的URL，不进行拦截
    // 表示为检验通过，不用再进行后续步骤
    private static final String RETRIEVE_HOME = "/retrieve";

    // 跳转登录连接
    private static final String LOGIN_HOME = "/login";

    @Autowired
    protected QuserService quserService;

    @Autowired
    private SessionManager sessionManager;

    @Autowired
    private RedirectStrategy redirectStrategy;

    @Override
    public int getOrder() {
        // Spring's Ordered contract: among ordered filters, lower values run earlier.
        return 11;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain) throws ServletException, IOException {
        try {
            // Null when there is no principal, in which case the request passes unchecked.
            Quser quser = getQuser();

            if (null != quser && null != quser.getUser()) {
                User user = quser.getUser();
                String registrationId = user.getRegistrationId();
                // qvd12漏洞，风险账号，对用户身份进行风险管控
                // 根据url，决定是直接拦截还是跳转
                if (USER_FROZEN_IDENTIFY.equals(registrationId)) {
                    logger.info("【QVD-12】风险用户信息==>用户ID: {}------registrationid:{}", user.getId(), registrationId);
                    // 获取请求URI
                    String url = JalteniaURIStringUtils.uriProcessor(httpServletRequest);
                    String refer = httpServletRequest.getHeader("Referer");
                    if (matchInWhiteList(BASIC_PATHS, url)) {
                        filterChain.doFilter(httpServletRequest, httpServletResponse);
                        return;
                    }
                    // A URL starting with /retrieve passes in both branches. The Referer only
                    // matters for the whitelist: for example, a whitelisted URL with Referer
                    // ".../retrieve/step" passes, but the same URL with no Referer is rejected.
                    if (!StringUtils.isBlank(refer)) {
                        if (refer.contains(RETRIEVE_HOME) && matchInWhiteList(RETRIEVE_WHITELIST_PATHS, url)) {
                            filterChain.doFilter(httpServletRequest, httpServletResponse);
                            return;
                        } else if (url.startsWith(RETRIEVE_HOME)) {
                            filterChain.doFilter(httpServletRequest, httpServletResponse);
                            return;
                        }
                    } else {
                        if (url.startsWith(RETRIEVE_HOME)) {
                            filterChain.doFilter(httpServletRequest, httpServletResponse);
                            return;
                        }
                    }
                    logger.info("【QVD-12】不符合QVD12风险用户访问规则，开始清理...,refer==={},url===>{}", refer, url);
                    // The session is expired before the redirect and the chain is not continued,
                    // so the rejected request never reaches its handler and the user must log in
                    // again.
                    AuthenticatedToken token = sessionManager.load(httpServletRequest);
                    sessionManager.expire(httpServletRequest, httpServletResponse, token);
                    redirectStrategy.redirect(httpServletRequest, httpServletResponse, null, LOGIN_HOME);
                } else {
                    filterChain.doFilter(httpServletRequest, httpServletResponse);
                }
            } else {
                filterChain.doFilter(httpServletRequest, httpServletResponse);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by later filters, is logged and rethrown, so the
            // host's error handling still runs.
            logger.error("【QVD-12】过滤器拦截失败", e);
            throw e;
        }
    }

    /**
     * Prefix match that stops at the first hit; an empty list always gives false.
     */
    private boolean matchInWhiteList(List<String> whiteList, String url) {
        boolean result = false;
        for (String path :
                whiteList) {
            if (url.startsWith(path)) {
                result = true;
                break;
            }
        }
        return result;
    }

    protected final Quser getQuser() {
        // The principal is cast to Tenant, and a null principal yields a null Quser.
        Tenant tenant = (Tenant) SecurityUtils.getPrincipal();
        if (null != tenant) {
            return quserService.get(tenant.getId(), tenant.getTenantType());
        }
        return null;
    }


    /**
     * 获取qvd的编号
     */
    @Override
    public String getQvdNum() {
        return "12";
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // The lists are appended to rather than replaced, and they are read by every request
        // thread after this runs.
        BASIC_PATHS.addAll(SecurityResourceOperator.getUriListWithKey("Qvd12Filter.BASIC_PATHS"));
        RETRIEVE_WHITELIST_PATHS.addAll(SecurityResourceOperator.getUriListWithKey("Qvd12Filter.RETRIEVE_WHITELIST_PATHS"));
    }
}
