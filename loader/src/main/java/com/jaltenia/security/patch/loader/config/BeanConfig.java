/*
 * Registers one SecurityLibManager bean and calls deployScheduler before returning it, so the
 * scheduler starts as soon as Spring creates the bean.
 */
package com.jaltenia.security.patch.loader.config;

import com.jaltenia.security.patch.loader.SecurityLibManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description：bean配置类
 */
@Configuration
public class BeanConfig {

    /**
     * 安全库加载管理器
     * @return 已部署调度的安全库加载管理器
     */
    @Bean
    public SecurityLibManager securityLibManager() {
        SecurityLibManager securityLibManager = new SecurityLibManager();
        securityLibManager.deployScheduler();
        return securityLibManager;
    }

}
