/*
 * Blocks any request whose URL starts with a configured risky prefix, but only when the
 * application is named "open". A blocked request gets a forbidden JSON message and the executed
 * flag. The prefix list is loaded once, when the class loads.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.patch.common.util.CommonUtils;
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
import org.springframework.context.ApplicationContext;

/**
 * 描述：
 * 阻止经过权限鉴别后的危险URL接口访问
 */
public class DangerOpenUrlLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(DangerOpenUrlLogic.class);

    private static final List<String> RISK_URI = new ArrayList<>();

    private static final String RISK_STRING = SecurityResourceOperator.getStringWithKey("DangerOpenUrlLogic.RISK_STRING");

    private static final String PARAM_NAME = SecurityResourceOperator.getStringWithKey("DangerOpenUrlLogic.PARAM_NAME");

    static {
        RISK_URI.addAll(SecurityResourceOperator.getUriListWithKey("DangerOpenUrlLogic.RISK_URI"));
        logger.info("注册DangerOpenUrlLogic拦截器成功！将对OpenUrl进行拦截！");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);

        // The platform check runs first, so the URL list is consulted only on the open
        // application.
        if (checkPlatform("open") && JalteniaURIStringUtils.ListStartWithStr(RISK_URI, url)){
            logger.warn("该接口因安全问题，禁止访问！:{}", url);
            SecurityResponseHelper.writeForbiddenJsonWithMsg(response,url,"该接口因安全问题，禁止访问！");
            // The flag is set after the forbidden reply has been written.
            JalteniaURIStringUtils.setExecutedFlag(request, 1);
        }
    }

    /**
     * If the application context cannot be obtained, the method reports a match, so blocking then
     * applies on any application.
     */
    private boolean checkPlatform(String platform){

        ApplicationContext applicationContext = null;
        try {
            applicationContext = CommonUtils.getApplicationContext();
        } catch (Exception e) {
            return true;
        }
        // A missing spring.application.name gives null, which never equals the platform, so
        // nothing is blocked in that case.
        return platform.equals(applicationContext.getEnvironment().getProperty("spring.application.name"));
    }
}
