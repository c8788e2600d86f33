/*
 * Spring Condition that lets a @Qvd-annotated type load only when the running server version is
 * listed in targets and serialCode is not excluded by configuration. matches reads both attributes
 * and needs both checks to pass. Any exception, such as the annotation being absent, gives false.
 */
package com.jaltenia.security.patch.qvd;

import com.jaltenia.core.Version;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class QvdVersionCondition implements Condition {

    private static final Logger logger = LoggerFactory.getLogger(QvdVersionCondition.class);

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {

        try {
            final Environment environment = conditionContext.getEnvironment();
            String[] targets = (String[]) annotatedTypeMetadata.getAnnotationAttributes(Qvd.class.getName()).get("targets");
            String serialCode = (String) annotatedTypeMetadata.getAnnotationAttributes(Qvd.class.getName()).get("serialCode");
            if (this.checkVersion(targets, Version.getServer()) && this.checkExcludeCode(serialCode, environment)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private boolean checkExcludeCode(String serialCode, Environment environment) {
        String excludeStr = environment.getProperty("jaltenia.patch.qvd.code.exclude");
        //排除版本标识，默认需要加载 Qvd 配置
        logger.info("excludeStr:{}", excludeStr);
        if (null != excludeStr) {
            // ALL, in any letter case, turns off every @Qvd-annotated type.
            if (excludeStr.toUpperCase(Locale.ROOT).equals("ALL")) {
                return false;
            }
            // Entries are not trimmed: "A, B" yields "A" and " B", so serialCode "B" stays
            // included.
            List<String> excludeSerialCodeList = Arrays.asList(excludeStr.split(","));
            if (!StringUtils.isEmpty(serialCode) && !CollectionUtils.isEmpty(excludeSerialCodeList)) {
                return !excludeSerialCodeList.contains(serialCode);
            }
        }
        // With the property absent, or an empty serialCode, the type is included.
        return true;
    }

    /**
     * Matching is by exact string equality. The default empty targets array never matches, so a
     * type must list its version to load.
     */
    private boolean checkVersion(String[] array, String version) {
        boolean result = false;
        for (String target : array) {
            if (version.equals(target)) {
                result = true;
                break;
            }
        }
        return result;
    }

}
