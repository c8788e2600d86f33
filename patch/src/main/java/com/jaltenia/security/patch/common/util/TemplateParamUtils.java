package com.jaltenia.security.patch.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 模板参数表达式校验
 */
public class TemplateParamUtils {

    private static final Pattern BRACES_PATTERN = Pattern.compile("\\{.*?\\}");

    /**
     * A plain arithmetic expression: digits, '.', + - * / %, parentheses and spaces only.
     */
    private static final Pattern ARITHMETIC_PATTERN = Pattern.compile("^[0-9.+\\-*/%()\\s]*$");

    /**
     * Replaces each {...} placeholder with 0, so "{a}*{b}" becomes "0*0".
     */
    public static String replaceBracesContentWithZero(String input) {
        Matcher matcher = BRACES_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "0");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * True only for a plain arithmetic expression; member access such as a.b, calls and any
     * other name fail.
     */
    public static boolean match(String expression) {
        return expression != null && ARITHMETIC_PATTERN.matcher(expression).matches();
    }
}
