/*
 * Guards custom code uploads whose URL starts with any configured prefix. On the application named
 * webapp, the caller must resolve to an internal company user. A caller who fails gets the
 * forbidden JSON reply and the executed flag. On other applications the check passes
 * automatically. A caller who passes is sent down the filter chain inside a
 * CustomCodeRequestWrapper, and only if no chain status is recorded yet.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.authc.AuthenticatedToken;
import com.jaltenia.security.core.SecurityContextHolder;
import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.filter.wrapper.CustomCodeRequestWrapper;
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
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

public class CustomCodePreventLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(CustomCodePreventLogic.class);

    private static final List<String> UPLOAD_URL_LIST = new ArrayList<>();

    static {
        UPLOAD_URL_LIST.addAll(SecurityResourceOperator.getUriListWithKey("CustomCodePreventLogic.UPLOAD_URL_LIST"));
        logger.info("注册CustomCodePrevent拦截器成功！将对CustomCode进行拦截！");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        // Prefix match, so sub-paths under an upload URL are covered too.
        if (JalteniaURIStringUtils.ListStartWithStr(UPLOAD_URL_LIST, url)) {
            //鉴别用户身份
            if (!checkUserInnerUser(request)) {
                logger.warn("匹配到攻击:用户权限校验不通过，无法上传！");
                SecurityResponseHelper.writeForbiddenJson(response, url);
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
                // Returning here keeps the rejected request from reaching the chain.
                return;
            }
            // The wrapper is built before the status check; when a status already exists, the
            // method returns without forwarding anything.
            CustomCodeRequestWrapper requestWrapper = new CustomCodeRequestWrapper(request);
            if (JalteniaURIStringUtils.getChainStatus(request) == null) {
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
                // Later filters and the handler receive the wrapper instead of the original
                // request.
                filterChain.doFilter(requestWrapper, response);
            }
        }
    }

    private boolean checkUserInnerUser(HttpServletRequest request) {
        try {
            ApplicationContext applicationContext = CommonUtils.getApplicationContext();
            //如果不是webapp，跳过
            if (!"webapp".equals(applicationContext.getEnvironment().getProperty("spring.application.name"))) {
                return true;
            }
            Object sessionManager = applicationContext.getBean("sessionManager");
            Method loadMethod = ReflectionUtils.findMethod(sessionManager.getClass(), "load", HttpServletRequest.class);
            AuthenticatedToken token = (AuthenticatedToken) ReflectionUtils.invokeMethod(loadMethod, sessionManager, request);

            //手动设置安全上下文
            SecurityContextHolder.getContext().setAuthenticationToken(token);

            Object userController = applicationContext.getBean("userController");
            Object targetController = AopProxyUtils.getSingletonTarget(userController);
            // The method is looked up on the proxy class but invoked on the unproxied target, so
            // interceptors on the proxy are bypassed.
            Method method = ReflectionUtils.findMethod(userController.getClass(), "inInnerCompany");
            method.setAccessible(true);
            return (boolean) method.invoke(targetController);
        } catch (Exception e) {
            logger.warn("权限校验异常！", e);
            return false;
        }
    }
}
