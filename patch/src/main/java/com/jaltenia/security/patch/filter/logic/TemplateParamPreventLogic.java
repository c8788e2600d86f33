/*
 * For requests whose path starts with any configured template path, continues the filter chain
 * with the request wrapped in TemplateParamRequestWrapper, so later filters and the target see the
 * wrapper instead of the original. The chain is continued only when the request has no chain
 * status yet, and the executed flag is set before doFilter is called.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.filter.wrapper.TemplateParamRequestWrapper;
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

public class TemplateParamPreventLogic implements IQvdFilterLogic {
    private static final Logger        logger        = LoggerFactory.getLogger(TemplateParamPreventLogic.class);

    /**
     * The union of two resource lists, parameter paths first, filled once by the static block.
     */
    private static final List<String> TEMPLATE_URI = new ArrayList<>();

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);

        if (JalteniaURIStringUtils.ListStartWithStr(TEMPLATE_URI, url)) {
            // The wrapper is built for every matching request, even when the chain status check
            // below skips it.
            TemplateParamRequestWrapper servletRequestWrapper = new TemplateParamRequestWrapper(request);
            if (JalteniaURIStringUtils.getChainStatus(request) == null) {
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
                // Continuing the chain here means the wrapped request reaches the target from
                // inside this call.
                filterChain.doFilter(servletRequestWrapper, response);
            }
        }
    }

    static {
        // Duplicates across the two keys are kept; matching only needs any one entry to be a
        // prefix.
        TEMPLATE_URI.addAll(SecurityResourceOperator.getUriListWithKey("TemplateParamRequestWrapper.TEMPLATE_PARAM_URI"));
        TEMPLATE_URI.addAll(SecurityResourceOperator.getUriListWithKey("TemplateParamRequestWrapper.TEMPLATE_HTML_URI"));
        logger.info("注册templateParamPrevent拦截器成功！将对CustomCode进行拦截！");
    }
}
