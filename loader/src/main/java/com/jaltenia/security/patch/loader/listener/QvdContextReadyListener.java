/*
 * Once the application is ready, runs two reflective steps on an injected logic object,
 * configuration-bean changes and then context-ready logic, both given the event's context. Each
 * step has its own try, so a failure in the first still lets the second run; without a logic
 * object both are skipped.
 */
package com.jaltenia.security.patch.loader.listener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * @Description：qvd容器就绪监听器
 */
@Component("QvdContextReadyListener")
public class QvdContextReadyListener implements ApplicationListener<ApplicationReadyEvent>, ApplicationContextAware, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(QvdContextReadyListener.class);
    
    /** qvdLogic业务逻辑bean*/
    private Object qvdLogicManager;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        logger.info("【QVD】开始动态修改配置Bean，执行【配置Bean修改】逻辑");
        try{
            if(null != qvdLogicManager){
                // findMethod returns null when the method is absent, and the failure that follows
                // lands in the catch below and is only logged.
                ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(qvdLogicManager.getClass(),"doQvdConfigBeanLogic", ApplicationContext.class),qvdLogicManager,applicationReadyEvent.getApplicationContext());
            }
        }catch (Exception e){
            logger.error("【QVD】动态修改配置Bean，执行【配置Bean修改】逻辑失败",e);
        }

        logger.info("【QVD】开始动态修改配置Bean，执行【容器就绪】逻辑");
        try{
            if(null != qvdLogicManager){
                ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(qvdLogicManager.getClass(),"doQvdContextReadyLogic", ApplicationContext.class),qvdLogicManager,applicationReadyEvent.getApplicationContext());
            }
        }catch (Exception e){
            logger.error("【QVD】动态修改配置Bean，执行【容器就绪】逻辑失败",e);
        }
    }

    /**
     * Left empty; the context used above comes from the event instead.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

    }

    public int getOrder() {
        // Order value 1000 places this after listeners with smaller order values.
        return 1000;
    }

    public Object getQvdLogicManager() {
        return qvdLogicManager;
    }

    public void setQvdLogicManager(Object qvdLogicManager) {
        this.qvdLogicManager = qvdLogicManager;
    }

}
