package com.jaltenia.api;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host's controller aspects: logs calls on UserController, which makes that bean
 * an AOP proxy.
 */
@Aspect
@Component
public class HostLogAspect {

    private static final Logger logger = LoggerFactory.getLogger(HostLogAspect.class);

    @Around("execution(* com.jaltenia.api.UserController.*(..))")
    public Object log(ProceedingJoinPoint joinPoint) throws Throwable {
        logger.debug("UserController.{}", joinPoint.getSignature().getName());
        return joinPoint.proceed();
    }
}
