/*
 * Blocks requests using a regular expression that rejects any text containing "//", "./" or ";".
 * The expression is applied first to the processed URI. For URIs passing the ListStartWithStr test
 * against the configured RISK_URI prefixes, it is then applied to the "path" request parameter.
 * Either hit logs the offending text, writes the forbidden JSON response for the URI and sets the
 * executed flag to 1.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 攻击防护:对发起攻击的url，进行拦截
 * <p>
 * 设定正则表达式，若url中存在{@code //}, {@code ./}, {@code ;} 符号，则不予放行。
 * 对于 RISK_URI 前缀的请求，额外对参数 path 进行同样的校验。
 */
@SuppressWarnings("unchecked")
public class DangerUrlPreventLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(DangerUrlPreventLogic.class);

    /**
     * 危险指令：正则表达式
     * R001: //
     * R002: ./
     * R003: ;
     */
    private static final String REGEX = "^(?!.*\\/\\/)(?!.*\\.\\/)(?!.*[;]).*$";
    /**
     * Compiled once and shared. Without DOTALL the final .* cannot cross a line terminator, so a
     * value containing a newline also fails matches() and is blocked. Example: "/a/../b" contains
     * "./" and fails, while "/a/b.txt" passes.
     */
    private static final Pattern PATTERN = Pattern.compile(REGEX);

    private static final List<String> RISK_URI = new ArrayList<>();

    static {
        RISK_URI.addAll(SecurityResourceOperator.getUriListWithKey("DangerUrlPreventLogic.RISK_URI"));
        logger.info("注册DangerUrl拦截器成功！将对dangerUrl进行拦截！");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        boolean matches = PATTERN.matcher(url).matches();
        if (!matches) {
            logger.warn("匹配到攻击:{}", url);
            SecurityResponseHelper.writeForbiddenJson(response, url);
            JalteniaURIStringUtils.setExecutedFlag(request, 1);
            // Returning here skips the path parameter check, so a blocked request gets only one
            // forbidden response.
            return;
        }
        if (JalteniaURIStringUtils.ListStartWithStr(RISK_URI, url)) {
            // The encoding must be set before parameters are first read, or the container keeps
            // its default decoding for the path value.
            request.setCharacterEncoding("UTF-8");
            String path = request.getParameter("path");
            if (!StringUtils.isEmpty(path)) {
                matches = PATTERN.matcher(path).matches();
                if (!matches) {
                    logger.warn("匹配到攻击:{}", path);
                    SecurityResponseHelper.writeForbiddenJson(response, url);
                    JalteniaURIStringUtils.setExecutedFlag(request, 1);
                }
            }

        }
    }

}
