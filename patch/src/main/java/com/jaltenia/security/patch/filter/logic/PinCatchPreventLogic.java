/*
 * Blocks requests whose processed URI passes the ListHaveStr test against RISK_URI when the
 * parameter named by the configured NAME key parses as boolean true. A hit logs the parameter
 * name, sets the executed flag to 1 and writes the forbidden JSON response.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册拦截器
 * <p>
 * 匹配 RISK_URI 中的url，若参数 NAME 的值为 true，则拦截
 */
@SuppressWarnings("unchecked")
public class PinCatchPreventLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(PinCatchPreventLogic.class);

    private static final List<String> RISK_URI = new ArrayList<>();

    private static final String NAME = SecurityResourceOperator.getStringWithKey("PinCatchPreventLogic.NAME");

    static {
        RISK_URI.addAll(SecurityResourceOperator.getUriListWithKey("PinCatchPreventLogic.RISK_URI"));
        logger.info("注册PinCatchPreventLogic拦截器成功！");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        if (JalteniaURIStringUtils.ListHaveStr(RISK_URI, url)) {
            // Set before getParameter so the value is decoded as UTF-8. It has no effect once
            // parameters have already been read.
            request.setCharacterEncoding("UTF-8");
            String value = request.getParameter(NAME);
            // parseBoolean is true only for "true" in any case. So "TRUE" blocks, while "1", "yes"
            // or a missing parameter (null) pass.
            if (Boolean.parseBoolean(value)) {
                logger.warn("匹配到攻击:{}", NAME);
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
                SecurityResponseHelper.writeForbiddenJson(response, url);
            }
        }
    }
}
