/*
 * Sends requests whose processed URI passes the ListHaveStr test against TEMPLATE_URI_LIST down
 * the rest of the filter chain, wrapped in a DocumentParamRequestWrapper. That wrapped dispatch
 * happens only when getChainStatus reports null for the request, and the executed flag is set to 1
 * just before it. Otherwise, and for non-matching URIs, the method returns without touching the
 * chain.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.filter.wrapper.DocumentParamRequestWrapper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册拦截器
 * <p>
 * 匹配 TEMPLATE_URI_LIST 中的url，使用 DocumentParamRequestWrapper 包装请求，进行参数过滤
 */
@SuppressWarnings("unchecked")
public class DocumentParamPreventLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(DocumentParamPreventLogic.class);

    private static final List<String> TEMPLATE_URI_LIST = new ArrayList<>();

    static {
        TEMPLATE_URI_LIST.addAll(SecurityResourceOperator.getUriListWithKey("DocumentParamPreventLogic.TEMPLATE_URI_LIST"));
        logger.info("注册DocumentParamPreventLogic拦截器成功！将对fillparam进行拦截！");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        if (JalteniaURIStringUtils.ListHaveStr(TEMPLATE_URI_LIST, url)) {
            DocumentParamRequestWrapper servletRequestWrapper = new DocumentParamRequestWrapper(request);
            // The flag is set before doFilter, so downstream filters and the servlet, which run
            // inside that call, already see it on the request.
            if (JalteniaURIStringUtils.getChainStatus(request) == null) {
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
                filterChain.doFilter(servletRequestWrapper, response);
            }
        }
    }
}
