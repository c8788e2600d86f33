/*
 * Blocks requests whose processed URI passes the ListHaveStr test against RISK_URI when the
 * parameter named by the configured NAME key contains every PARAM keyword as a substring. Both
 * lists and the name are read once from the security resources at class initialisation. A hit logs
 * the parameter value, sets the executed flag to 1 and writes the forbidden JSON response.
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
 * 注册拦截器
 * <p>
 * 匹配 RISK_URI 中的url，若参数 NAME 的值包含 PARAM 中的全部关键字，则拦截
 */
@SuppressWarnings("unchecked")
public class PinLoginPreventLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(PinLoginPreventLogic.class);

    private static final List<String> RISK_URI = new ArrayList<>();

    private static final List<String> PARAM = new ArrayList<>();

    private static final String NAME = SecurityResourceOperator.getStringWithKey("PinLoginPreventLogic.NAME");

    static {
        RISK_URI.addAll(SecurityResourceOperator.getUriListWithKey("PinLoginPreventLogic.RISK_URI"));
        PARAM.addAll(SecurityResourceOperator.getUriListWithKey("PinLoginPreventLogic.PARAM"));
        logger.info("注册PinLoginPreventLogic拦截器成功！");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        if (JalteniaURIStringUtils.ListHaveStr(RISK_URI, url)) {
            request.setCharacterEncoding("UTF-8");
            String service = request.getParameter(NAME);
            boolean validate = true;
            // A null or empty value is never blocked. If PARAM is empty the loop leaves validate
            // true, so any non-empty value is blocked.
            if (service != null && !"".equals(service)) {
                // Example: with PARAM ["a", "b"], "xab" keeps validate true and is blocked, while
                // "xa" fails on "b" and passes. The loop does not stop early, but the result is
                // the same.
                for (String param : PARAM) {
                    if (!service.contains(param)) {
                        validate = false;
                    }
                }
                if (validate) {
                    logger.warn("匹配到攻击:{}", service);
                    JalteniaURIStringUtils.setExecutedFlag(request, 1);
                    SecurityResponseHelper.writeForbiddenJson(response, url);
                }
            }
        }
    }
}
