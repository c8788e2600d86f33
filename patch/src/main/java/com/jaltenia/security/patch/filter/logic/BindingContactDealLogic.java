/*
 * Guards the binding URLs, and only on a fixed set of server versions. A request is rejected
 * unless the retrieval record for its bizId has passed authentication and carries an authId, and
 * unless the fee user of that record has the same card number as the userId in the request. A
 * rejected request gets the executed flag and a forbidden JSON reply. A request that passes
 * validation is not written to here.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.core.Version;
import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;
import com.jaltenia.tenant.AuthStep;
import com.jaltenia.user.User;
import com.jaltenia.user.retrieve.UserRetrieveBean;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 描述：绑定不同姓名的用户并激活
 */
public class BindingContactDealLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(BindingContactDealLogic.class);

    private static final List<String> URL_LIST = new ArrayList<>();

    /**
     * Computed once at class load by exact string match on the server version: "4.3.5" enables the
     * check, "4.3.8" does not. It is initialised before the static block runs.
     */
    private static final Boolean ENABLE = supportedVersions().contains(Version.getServer());

    static {
        URL_LIST.addAll(SecurityResourceOperator.getUriListWithKey("BindingContactDealLogic.URL_LIST"));
        logger.info("注册BindingContactDealLogic拦截器成功!");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        // When ENABLE is false, the method returns at once, without parsing the URL list or
        // touching parameters.
        if (ENABLE && JalteniaURIStringUtils.ListHaveStr(URL_LIST, url)) {
            // Must come before validateUser reads any parameter, since the servlet API ignores the
            // encoding once parameters have been parsed.
            request.setCharacterEncoding("UTF-8");
            if (JalteniaURIStringUtils.getChainStatus(request) == null) {
                //校验用户身份信息
                if (!validateUser(request)) {
                    //阻止循环
                    JalteniaURIStringUtils.setExecutedFlag(request, 1);
                    logger.warn("匹配到攻击:安全校验不通过！{}", url);
                    SecurityResponseHelper.writeForbiddenJsonWithMsg(response,url,"请先认证完成后在绑定！");
                }
            }
        }
    }

    private boolean validateUser(HttpServletRequest request) {
        try {
            ApplicationContext applicationContext = CommonUtils.getApplicationContext();

            // A missing or non-numeric bizId or userId throws NumberFormatException, which the
            // catch turns into false.
            Long bizId = Long.valueOf(request.getParameter("bizId"));
            Long userId = Long.valueOf(request.getParameter("userId"));

            // Both beans are looked up by name and called by reflection, so their classes need
            // only a public get(Long) method.
            Object userRetrieveCacheClient = applicationContext.getBean("userRetrieveCacheClient");

            Object userService = applicationContext.getBean("userServiceImpl");

            Method getRetrieveMethod = ReflectionUtils.findMethod(userRetrieveCacheClient.getClass(), "get", Long.class);
            Method getUserMethod = ReflectionUtils.findMethod(userService.getClass(), "get", Long.class);

            UserRetrieveBean userRetrieveBean = (UserRetrieveBean) ReflectionUtils.invokeMethod(getRetrieveMethod, userRetrieveCacheClient, bizId);
            // Only a record whose auth step is PASSED goes further; a missing record or auth
            // result fails.
            if (userRetrieveBean != null && userRetrieveBean.getUserAuthResult() != null && userRetrieveBean.getUserAuthResult().getAuthStep() == AuthStep.PASSED) {
                if (StringUtils.isEmpty(userRetrieveBean.getAuthId())) {
                    return false;
                }
                // The fee user comes from the retrieval record, while the other user comes from
                // the request, so the comparison ties the request to the authenticated identity.
                Long feeUserId = userRetrieveBean.getFeeUserId();
                User feeUser = (User) ReflectionUtils.invokeMethod(getUserMethod, userService, feeUserId);
                User user = (User) ReflectionUtils.invokeMethod(getUserMethod, userService, userId);
                if (user == null || feeUser == null) {
                    return false;
                }
                // A null card number on the fee user throws, and the catch turns that into false;
                // a null on the request user simply fails equals.
                return feeUser.getCardNo().equals(user.getCardNo());
            } else {
                return false;
            }
        } catch (Throwable e) {
            logger.error("权限校验失败！", e);
            return false;
        }
    }

    /**
     * 返回支持的版本列表
     */
    public static List<String> supportedVersions() {
        // Exact version strings; any server version outside these ten leaves the filter disabled.
        String[] versions = new String[] {"4.2.9","4.2.10","4.3.0","4.3.1","4.3.2","4.3.3","4.3.4","4.3.5","4.3.6","4.3.7"};
        return Arrays.asList(versions);
    }
}
