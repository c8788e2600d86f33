/*
 * Flags users created while a company-retrieval user-existence check runs, and clears the flag
 * once a retrieval is finished. Around userExist, the start time is recorded and the check
 * proceeds. The decrypted, normalized contact is then looked up, and a user whose creation time is
 * later than that start gets registrationId "QVD-12". Around updateRetrieve and batchUpdate,
 * finished retrievals reset registrationId to null. After each change the tenant's Quser is
 * cleared and fetched again through QuserService, and Qvd12Filter compares against that marker.
 */
package com.jaltenia.security.patch.qvd.component;

import com.jaltenia.company.auth.CompanyRetrieve;
import com.jaltenia.company.auth.CompanyRetrieveService;
import com.jaltenia.security.encrypt.RSAUtils;
import com.jaltenia.security.patch.common.util.QysSecurityAopUtils;
import com.jaltenia.security.patch.qvd.IQvd;
import com.jaltenia.security.patch.qvd.QvdAspect;
import com.jaltenia.user.User;
import com.jaltenia.user.UserService;
import com.jaltenia.web.token.QuserService;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * 标记在找回流程中新注册的风险用户，找回审核通过后解除标记
 */
@QvdAspect
@Component
@Aspect
public class Qvd12Aspect implements IQvd {

    private static final Logger logger = LoggerFactory.getLogger(Qvd12Aspect.class);

    /**
     * Used only to call the controller bean's dealWithMobile method, so the contact is normalized
     * the same way the controller does it.
     */
    @Autowired
    private WebApplicationContext webApplicationContext;


    @Autowired
    private CompanyRetrieveService companyRetrieveService;

    @Autowired
    private UserService userService;

    @Autowired
    private QuserService quserService;

    @Around("execution(* com.jaltenia.api.CompanyRetrieveController.userExist(..))")
    public Object aroundAdvice(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Taken before the pause and before proceeding, so a user created inside the call has a
        // createTime later than this value.
        Long invokeTime = new Date().getTime();
        // The pause comes after invokeTime is read. If the creation time is stamped from the
        // clock, anything the call creates is at least a second later: for example, invokeTime
        // 1000 gives a creation time of 2000 or more.
        Thread.sleep(1000L);
        // Proceeds outside the try, so an exception from userExist reaches the caller, while
        // failures in the marking steps below are only logged.
        Object result = proceedingJoinPoint.proceed();
        try {
            logger.info(proceedingJoinPoint.getSignature().getName());
            logger.info("【QVD-12】进入用户验证方法");
            Object[] args = proceedingJoinPoint.getArgs();
            // Expects the request as the first argument; a ClassCastException or missing parameter
            // ends in the catch block and the result is still returned.
            HttpServletRequest request = (HttpServletRequest) args[0];
            // The contact arrives RSA-encrypted in the "encrypt" parameter and is decrypted with
            // the default private key.
            String contact = RSAUtils.decryptByDefaultPrivateKey(request.getParameter("encrypt"));
            logger.info("【QVD-12】匹配到解密前手机号====>{}", contact);
            contact = (String) QysSecurityAopUtils.invokeBeanMethod(webApplicationContext, "com.jaltenia.api.CompanyRetrieveController", "dealWithMobile", new Class[]{String.class}, new Object[]{contact});
            logger.info("【QVD-12】匹配到手机号====>{}", contact);
            User user = userService.findByContact(contact);
            if (null != user) {
                // The user is reloaded by id before its creation time and tenant fields are read.
                user = userService.get(user.getId());
                Long id = user.getId();
                Date createTime = user.getCreateTime();
                logger.info("【QVD-12】找到用户====>{}-{}-{}", id, createTime.getTime(), invokeTime);
                // Marks only users created strictly after invokeTime that have a nonzero id. With
                // invokeTime 1000, createTime 2500 is marked, while an older account with
                // createTime 900 is left alone.
                if (null != createTime && createTime.getTime() > invokeTime && null != id && 0 != id) {
                    // Only the id and the marker are set on the object passed to updateSelective.
                    User riskUser = new User();
                    riskUser.setId(id);
                    riskUser.setRegistrationId("QVD-12");
                    userService.updateSelective(riskUser);
                    // Clearing and then fetching the tenant's Quser lets Qvd12Filter's getQuser
                    // see the new registrationId.
                    quserService.clear(user.getTenantId());
                    quserService.get(user.getTenantId(), user.getTenantType());
                    logger.info("【QVD-12】标记风险用户");
                }
            } else {
                logger.info("【QVD-12】用户不存在");
            }
        } catch (Exception e) {
            logger.error("【QVD-12】切面拦截失败!", e);
        }
        return result;
    }

    /**
     * 更新找回信息
     */
    @Around("execution(* com.jaltenia.company.auth.CompanyRetrieveServiceImpl.updateRetrieve(..))")
    public Object aroundUpdateRetrieve(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Removes the marker once the updated retrieval is finished. An exception from
        // updateRetrieve itself reaches the caller; failures while unmarking are only logged.
        Object result = proceedingJoinPoint.proceed();
        try {
            logger.info(proceedingJoinPoint.getSignature().getName());
            // The cast fails for a non-CompanyRetrieve result and is logged. A null result is
            // ignored by unfreezeUserByRetrieve.
            CompanyRetrieve companyRetrieve = (CompanyRetrieve) result;
            logger.info("【QVD-12】进入更新找回信息方法");
            unfreezeUserByRetrieve(companyRetrieve);
        } catch (Exception e) {
            logger.error("【QVD-12】切面拦截失败!", e);
        }
        return result;
    }

    /**
     * 如果当前后台管理员通过审批，解除风险用户
     */
    @Around("execution(void com.jaltenia.company.auth.CompanyRetrieveServiceImpl.batchUpdate(..))")
    public Object aroundBatchUpdate(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Stays null when the original method is not run; batchUpdate is void, so null is what
        // callers get anyway.
        Object result=null;
        try {
            logger.info(proceedingJoinPoint.getSignature().getName());
            Object[] args = proceedingJoinPoint.getArgs();
            Long userId = (Long) args[0];
            // With a null user id the original batchUpdate is skipped. Unfinished retrievals
            // matching the query are instead passed one by one to updateRetrieve on the injected
            // service. Because that call goes through the Spring proxy, aroundUpdateRetrieve also
            // runs for each one.
            if(null==userId){
                CompanyRetrieve companyRetrieve=new CompanyRetrieve();
                companyRetrieve.setUserId(userId);
                companyRetrieve.setFinished(false);
                List<CompanyRetrieve> updatedRetrieves = companyRetrieveService.query(companyRetrieve);
                if(null!=updatedRetrieves&&0<updatedRetrieves.size()){
                    for (CompanyRetrieve retrieve :
                            updatedRetrieves) {
                        companyRetrieveService.updateRetrieve(retrieve.getId());
                    }
                }
            }else {
                // A non-null user id runs the original batchUpdate unchanged.
                result = proceedingJoinPoint.proceed();
            }

        } catch (Exception e) {
            // A failed update is logged and rethrown, so the approval does not look successful.
            logger.error("【QVD-12】切面拦截失败!", e);
            throw e;
        }
        return result;
    }

    /**
     * Does nothing for a null retrieval. It unmarks only when the retrieval has a user id and is
     * finished, by loading the full user, nulling registrationId, doing a full update and
     * refreshing the tenant's Quser.
     */
    private void unfreezeUserByRetrieve(CompanyRetrieve companyRetrieve) {
        if(null!=companyRetrieve){
            Long userId = companyRetrieve.getUserId();
            logger.info("获取到了对应的找回信息!，找回id==>{},用户id====>{}", companyRetrieve.getId(), userId);
            if (null != userId && companyRetrieve.getFinished()) {
                User user = userService.get(userId);
                user.setRegistrationId(null);
                userService.update(user);
                quserService.clear(user.getTenantId());
                quserService.get(user.getTenantId(), user.getTenantType());
                logger.info("解除风险用户标记====>{}", userId);
            } else {
                logger.info("用户不存在，或者找回未通过审核====>{}", userId);
            }
        }
    }

    /**
     * 获取qvd的编号
     */
    @Override
    public String getQvdNum() {
        // Same number as Qvd12Filter, since both belong to the same patch.
        return "12";
    }
}
