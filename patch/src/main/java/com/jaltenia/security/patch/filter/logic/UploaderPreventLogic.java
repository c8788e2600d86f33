/*
 * For requests whose path is in the configured risk list, by ListContainsStr, continues the filter
 * chain with the request wrapped in UploaderPreventWrapper. As in TemplateParamPreventLogic, this
 * happens only when no chain status is set yet, and the executed flag is set first. Other requests
 * pass through with no action here.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.filter.wrapper.UploaderPreventWrapper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploaderPreventLogic implements IQvdFilterLogic {
    private static final Logger       logger = LoggerFactory.getLogger(UploaderPreventLogic.class);

    private static final String       REGEX  = "html";

    private static final Pattern      PATTERN  = Pattern.compile(REGEX);
    private static final List<String> RISK_URI = new ArrayList<>();

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);

        if (JalteniaURIStringUtils.ListContainsStr(RISK_URI, url)) {
            // Built for every matching request, even when the chain status check below skips the
            // wrapper.
            UploaderPreventWrapper requestWrapper = new UploaderPreventWrapper(request);
            if (JalteniaURIStringUtils.getChainStatus(request) == null) {
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
                // The wrapped request replaces the original for the rest of the chain, so the
                // target reads through the wrapper.
                filterChain.doFilter(requestWrapper, response);
            }
        }
    }

    static {
        // Loaded once when the class is first used; an empty resource list makes this logic a
        // no-op.
        RISK_URI.addAll(SecurityResourceOperator.getUriListWithKey("UploaderPreventLogic.RISK_URI"));
        logger.info("注册DangerUrl拦截器成功！将对dangerUrl进行拦截！");
    }
}
