/*
 * Blocks requests whose processed URI passes the ListStartWithStr test against the
 * RISK_UPGRADE_URI prefixes. This happens only when spring.application.name is "console" and the
 * jaltenia.setup property is "complete". The Spring ApplicationContext is fetched lazily by the
 * first request that reaches the platform check and is kept in a static field for later requests.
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
 * 配置信息对外显示防护
 * <p>
 * 仅在 console 服务且初始化完成后，拦截 RISK_UPGRADE_URI 前缀的请求
 */
@SuppressWarnings("unchecked")
public class DbTestPreventLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(DbTestPreventLogic.class);

    private static final List<String> RISK_UPGRADE_URI = new ArrayList<>();

    private static ApplicationContext applicationContext;

    static {
        RISK_UPGRADE_URI.addAll(SecurityResourceOperator.getUriListWithKey("DbTestPreventLogic.RISK_UPGRADE_URI"));
        logger.info("注册DbTestPreventLogic拦截器成功！将对相关url进行拦截！");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        // The && order matters: checkPlatform runs before isSetup and is what fills
        // applicationContext, so isSetup is reached only once the context exists. A URI outside
        // the prefixes never touches the context at all.
        if (JalteniaURIStringUtils.ListStartWithStr(RISK_UPGRADE_URI, url) && checkPlatform("console") && isSetup()) {
            logger.info("拦截的url: {}", url);
            SecurityResponseHelper.writeForbiddenJson(response, url);
            JalteniaURIStringUtils.setExecutedFlag(request, 1);
        }
    }

    private boolean checkPlatform(String platform) {
        if (applicationContext == null) {
            try {
                applicationContext = CommonUtils.getApplicationContext();
            } catch (Throwable e) {
                logger.error("当前版本号不支持，请检查版本号！", e);
                throw new RuntimeException(e);
            }
        }
        //判断当前服务
        return platform.equals(applicationContext.getEnvironment().getProperty("spring.application.name"));
    }

    public boolean isSetup() {
        // Expects applicationContext to be set already by checkPlatform. A missing property gives
        // null, which is not equal to "complete", so the request is not blocked.
        String step = applicationContext.getEnvironment().getProperty("jaltenia.setup");
        //判断当前初始化进度
        return "complete".equals(step);
    }
}
