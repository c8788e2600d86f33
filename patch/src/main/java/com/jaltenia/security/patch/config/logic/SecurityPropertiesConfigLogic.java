/*
 * Removes risky entries from the allowed-pattern array of the SecurityProperties bean in the
 * Spring context, adds extra entries, and writes the result back. Both URL lists are read from
 * resources once, when the class loads, and every call shares them. changeConfig keeps each
 * existing pattern that ends with none of the risk entries, appends each additional entry not
 * already kept, and passes the new array to the bean's setAllowedPatterns setter by reflection.
 * Any exception is logged, and then the bean keeps whatever state it had.
 */
package com.jaltenia.security.patch.config.logic;

import com.jaltenia.security.SecurityProperties;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.qvd.IQvdConfigBeanLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

/**
 * 描述：
 *  修改安全保护配置beanLogic
 */
public class SecurityPropertiesConfigLogic implements IQvdConfigBeanLogic {

    private static final Logger logger = LoggerFactory.getLogger(SecurityPropertiesConfigLogic.class);

    /**
     * Entries are matched as suffixes of allowed patterns, not as whole strings.
     */
    private static final List<String> RISK_URL_LISTS = new ArrayList<>();

    /**
     * Appended after the surviving patterns, in list order, skipping ones already present.
     */
    private static final List<String> ADDITIONAL_URL_LISTS = new ArrayList<>();

    static {
        RISK_URL_LISTS.addAll(SecurityResourceOperator.getUriListWithKey("SecurityPropertiesManager.RISK_URL_LISTS"));
        ADDITIONAL_URL_LISTS.addAll(SecurityResourceOperator.getUriListWithKey("SecurityPropertiesManager.ADDITIONAL_URL_LISTS"));
        logger.info("SecurityPropertiesManager.RISK_URL_LISTS size {}",RISK_URL_LISTS.size());
        logger.info("SecurityPropertiesManager.ADDITIONAL_URL_LISTS size {}",ADDITIONAL_URL_LISTS.size());
    }

    @Override
    public void changeConfig(ApplicationContext applicationContext) {
        try {
            // getBean throws when no such bean exists, which lands in the catch below and leaves
            // the configuration unchanged.
            SecurityProperties securityProperties = applicationContext.getBean(SecurityProperties.class);
            String[] allowPatterns = securityProperties.getAllowedPatterns();
            // A null pattern array leaves the bean untouched and only logs a warning.
            if (null != securityProperties && null != allowPatterns) {
                List<String> allows = Arrays.stream(allowPatterns).collect(Collectors.toList());
                List<String> targetAllows = new ArrayList<>();
                logger.info("登录过滤器中的规则有{}个",allowPatterns.length);
                // Example: with a risk entry "/export", the pattern "/api/file/export" is dropped
                // and "/api/file/list" is kept.
                for (String pattern : allows) {
                    // The inner loop does not break, so a pattern matching several risk entries is
                    // logged once per match but is still dropped only once.
                    boolean hit = false;
                    for (String target : RISK_URL_LISTS) {
                        if (pattern.endsWith(target)) {
                            hit = true;
                            logger.info("向登录过滤url规则中，移出url：{}",pattern);
                        }
                    }
                    if (!hit) {
                        targetAllows.add(pattern);
                    }
                }

                // The contains check is a linear scan, which keeps each additional entry from
                // being added twice.
                for(String pattern: ADDITIONAL_URL_LISTS){
                    if (!targetAllows.contains(pattern)){
                        targetAllows.add(pattern);
                    }
                }

                logger.warn("登录过滤器中的新的规则数量有{}个",targetAllows.size());

                // The cast to Object makes the whole array one argument instead of being spread as
                // varargs.
                ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(SecurityProperties.class, "setAllowedPatterns", String[].class), securityProperties, (Object)targetAllows.toArray(new String[0]));
            } else {
                logger.warn("登录过滤器配置规则为空，不操作");
            }
        } catch (Exception e) {
            logger.error("修改安全配置bean配置发生错误!",e);
        }
    }
}
