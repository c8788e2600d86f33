/*
 * Rejects requests whose processed URI passes the ListStartWithStr test against a prefix list
 * loaded once, at class initialisation, from the security resource key
 * DangerUrlForbiddenLogic.RISK_URI. On a hit it logs the URI, writes the forbidden JSON response
 * and sets the executed flag to 1 on the request. On a miss it returns without writing anything or
 * calling the filter chain.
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
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 攻击防护:部分已知攻击路径前缀，直接拦截
 */
@SuppressWarnings("unchecked")
public class DangerUrlForbiddenLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(DangerUrlForbiddenLogic.class);

    /**
     * Filled once in the static block and only read afterwards, so every request is checked
     * against the same prefixes.
     */
    private static final List<String> RISK_URI = new ArrayList<>();

    static {
        RISK_URI.addAll(SecurityResourceOperator.getUriListWithKey("DangerUrlForbiddenLogic.RISK_URI"));
        logger.info("注册DangerUrlForbiddenLogic拦截器成功！将对ForbiddenUrl进行拦截！");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        if (JalteniaURIStringUtils.ListStartWithStr(RISK_URI, url)) {
            logger.warn("匹配到攻击:{}", url);
            SecurityResponseHelper.writeForbiddenJson(response, url);
            JalteniaURIStringUtils.setExecutedFlag(request, 1);
        }
    }
}
