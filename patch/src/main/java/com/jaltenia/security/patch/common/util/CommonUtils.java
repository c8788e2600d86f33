package com.jaltenia.security.patch.common.util;

import com.jaltenia.core.SpringContextHolder;

import org.springframework.context.ApplicationContext;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * The host's application context, through its SpringContextHolder.
     */
    public static ApplicationContext getApplicationContext() {
        return SpringContextHolder.getApplicationContext();
    }

    /**
     * Compares dot-separated numeric parts left to right, padding the shorter version with zeros:
     * "4.3" vs "4.3.0" gives 0, "4.2.10" vs "4.3.4" a negative, "4.3.8" vs "4.3.7" a positive.
     */
    public static int compareVersions(String version1, String version2) {
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");
        for (int i = 0; i < Math.max(v1Parts.length, v2Parts.length); i++) {
            int num1 = i < v1Parts.length ? Integer.parseInt(v1Parts[i]) : 0;
            int num2 = i < v2Parts.length ? Integer.parseInt(v2Parts[i]) : 0;
            if (num1 != num2) {
                return Integer.compare(num1, num2);
            }
        }
        return 0;
    }
}
