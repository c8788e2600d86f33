/*
 * Serves the source of a stored custom code as a download, in place of the normal handler. This
 * happens only for GET requests on the listed URLs that carry a codeId and come from a user whose
 * session resolves to an internal company user. The record is loaded through the customCodeDao
 * bean by reflection. Its source has the class name rewritten by JavaDynamicCompiler, and it is
 * streamed back as "<className>.java". The executed flag is set before the download starts, so it
 * stays set even if nothing is written.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.code.CustomCode;
import com.jaltenia.core.compiling.javac.JavaDynamicCompiler;
import com.jaltenia.security.authc.AuthenticatedToken;
import com.jaltenia.security.core.SecurityContextHolder;
import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jaltenia.common.io.IOUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

public class CustomCodeDealLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(CustomCodeDealLogic.class);

    private static final List<String> URL_LIST = new ArrayList<>();

    static {
        URL_LIST.addAll(SecurityResourceOperator.getUriListWithKey("CustomCodeDealLogic.URL_LIST"));
        logger.info("注册CustomCodeDealLogic拦截器成功!");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        // The && chain short-circuits left to right, so the session lookup in checkUserInnerUser
        // runs only after the URL, method and codeId checks pass.
        if (JalteniaURIStringUtils.ListHaveStr(URL_LIST, url)
                && request.getMethod().equalsIgnoreCase("GET")
                && shouldHandle(request) && checkUserInnerUser(request)
                && JalteniaURIStringUtils.getChainStatus(request) == null) {
            JalteniaURIStringUtils.setExecutedFlag(request, 1);
            handleDownload(request, response);
        }
    }

    /**
     * Only presence is checked: codeId="" passes here, then fails parseLong, so the request is
     * flagged but receives no body.
     */
    private boolean shouldHandle(HttpServletRequest request){
        //如果获取不到codeId参数，跳过
        String codeId = request.getParameter("codeId");
        return codeId != null;
    }

    private void handleDownload(HttpServletRequest request, HttpServletResponse response){
        Object object = null;
        try {
            // Any failure in parsing, bean lookup or the reflective call is logged and leaves
            // object null, which ends the method without writing a response.
            Long codeId = Long.parseLong(request.getParameter("codeId"));
            ApplicationContext applicationContext = CommonUtils.getApplicationContext();
            Object customCodeDao = applicationContext.getBean("customCodeDao");
            // The DAO method is found by its Object parameter type, so the Long codeId is passed
            // through as an Object.
            Method method = ReflectionUtils.findMethod(customCodeDao.getClass(), "selectByPrimaryKey", Object.class);
            method.setAccessible(true);
            object = method.invoke(customCodeDao,codeId);
        } catch (Exception e) {
            logger.error("getCustomCode failed !",e);
        }
        if (null == object){
            return ;
        }

        CustomCode customCode = (CustomCode) object;
        ByteArrayInputStream inputStream = null;
        try {
            // The stored bytes are decoded as UTF-8 before the rename, and the result is encoded
            // back to UTF-8 for the stream.
            String renameClassName = JavaDynamicCompiler.renameClassName(new String(customCode.getSourceFile(), "UTF-8"), customCode.getClassName());
            inputStream = new ByteArrayInputStream(renameClassName.getBytes("utf-8"));

            // Example: className "Foo" produces the attachment name "Foo.java".
            response.setHeader("Content-Disposition", "attachment; fileName=" + customCode.getClassName() + ".java");
            response.setContentType("application/octet-stream");
            IOUtils.writeStream(inputStream, response.getOutputStream());
            response.flushBuffer();
        } catch (Exception e) {
            logger.error("下载失败",e);
            // If flushBuffer or an earlier write has already committed the response, the servlet
            // container ignores this status change.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);  // 返回500状态码
            try {
                response.getOutputStream().write(("下载失败: " + e.getMessage()).getBytes("utf-8"));  // 响应体提示
            } catch (IOException ex) {
                logger.error("写入错误响应失败", ex);
            }
        }
        finally {
            IOUtils.safeClose(inputStream);
        }
        // Logged after both the success path and the error path, but not after the early return
        // for a missing record.
        logger.warn("完成自主拦截下载逻辑!");
    }

    /**
     * The session token is loaded through the sessionManager bean; without a token, the user is
     * not internal.
     */
    private boolean checkUserInnerUser(HttpServletRequest request) {
        try {
            ApplicationContext applicationContext = CommonUtils.getApplicationContext();

            Object sessionManager = applicationContext.getBean("sessionManager");
            Method loadMethod = ReflectionUtils.findMethod(sessionManager.getClass(), "load", HttpServletRequest.class);
            AuthenticatedToken token = (AuthenticatedToken) ReflectionUtils.invokeMethod(loadMethod, sessionManager, request);

            if (token == null) {
                return false;
            }
            //手动设置安全上下文，校验是否内部公司用户
            SecurityContextHolder.getContext().setAuthenticationToken(token);
            Object userController = applicationContext.getBean("userController");
            Method method = ReflectionUtils.findMethod(userController.getClass(), "inInnerCompany");
            method.setAccessible(true);
            // The method is found on the proxy class but invoked on the unwrapped target, and its
            // boolean result is unboxed.
            return (boolean) method.invoke(AopProxyUtils.getSingletonTarget(userController));
        } catch (Exception e) {
            logger.error("权限校验失败！", e);
            return false;
        }
    }
}
