/*
 * Servlet filter that hands each request to an injected logic object by reflection and then passes
 * it on unless that logic marked it to stop. Without a logic object it only forwards the request,
 * and errors from the logic are logged without blocking the chain.
 */
package com.jaltenia.security.patch.loader.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/** 登录后校验过滤器
 * @Description：qvd过滤器
 */
@Component("QvdFilter")
public class QvdFilter extends OncePerRequestFilter implements Ordered {

    private static final Logger logger = LoggerFactory.getLogger(QvdFilter.class);

    //qvdFilter业务逻辑bean
    private Object qvdLogicManager;
    /**
     * Request attribute name; any non-null value stored under it keeps the chain from being
     * called.
     */
    private static final String HALT_REQUEST_FLAG = "HALT_REQUEST_FLAG";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try{
            if(null != qvdLogicManager){
                // The logic receives the chain as well as the request and response.
                ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(qvdLogicManager.getClass(),"doQvdFilterLogic",HttpServletRequest.class,HttpServletResponse.class,FilterChain.class),qvdLogicManager,request,response,filterChain);
            }
        }catch (Exception e){
            logger.error("【QVD】登录后拦截器拦截失败",e);
        }

        // 未标记中断请求时继续执行过滤链
        if(request.getAttribute(HALT_REQUEST_FLAG) == null){
            filterChain.doFilter(request, response);
        }
    }

    public void setQvdLogicManager(Object qvdLogicManager) {
        this.qvdLogicManager = qvdLogicManager;
    }

    public int getOrder() {
        // Highest precedence puts this filter ahead of other ordered filters.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
