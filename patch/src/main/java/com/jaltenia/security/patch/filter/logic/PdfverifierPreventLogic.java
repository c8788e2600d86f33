/*
 * Wraps POST requests whose URI passes the ListHaveStr test against PDFVERIFIER_URL_LIST in a
 * PdfverifierPreventWrapper and sends that wrapper down the filter chain. This happens only on
 * servers where supportedVersions holds. The version check runs once during class initialisation
 * and its result is kept in ENABLE, so it stays fixed for the life of the loaded class.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.core.Version;
import com.jaltenia.security.patch.common.util.CommonUtils;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.filter.wrapper.PdfverifierPreventWrapper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册拦截器
 * <p>
 * 仅在 4.2.4 &lt;= 服务版本 &lt; 4.3.8 时生效：
 * 对匹配 PDFVERIFIER_URL_LIST 的 POST 请求，使用 PdfverifierPreventWrapper 包装请求
 */
@SuppressWarnings("unchecked")
public class PdfverifierPreventLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(PdfverifierPreventLogic.class);

    private static final List<String> PDFVERIFIER_URL_LIST = new ArrayList<>();

    private static final Boolean ENABLE = supportedVersions();

    static {
        PDFVERIFIER_URL_LIST.addAll(SecurityResourceOperator.getUriListWithKey("PdfverifierPreventLogic.PDFVERIFIER_URL_LIST"));
        logger.info("注册PdfverifierPreventLogic拦截器成功!");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String url = JalteniaURIStringUtils.uriProcessor(request);
        if (JalteniaURIStringUtils.ListHaveStr(PDFVERIFIER_URL_LIST, url) && ENABLE) {
            // equalsIgnoreCase accepts any casing of POST. Other methods pass through untouched
            // even when the URI matches.
            if (request.getMethod().equalsIgnoreCase("POST")) {
                PdfverifierPreventWrapper servletRequestWrapper = new PdfverifierPreventWrapper(request);
                if (JalteniaURIStringUtils.getChainStatus(request) == null) {
                    JalteniaURIStringUtils.setExecutedFlag(request, 1);
                    filterChain.doFilter(servletRequestWrapper, response);
                }
            }
        }
    }

    /**
     * True only when compareVersions puts the server version below "4.3.8" and at or above
     * "4.2.4". Per the class comment, 4.2.4 and 4.3.7 enable the logic while 4.2.3 and 4.3.8 do
     * not.
     */
    public static boolean supportedVersions() {
        return CommonUtils.compareVersions(Version.getServer(), "4.3.8") < 0
                && CommonUtils.compareVersions(Version.getServer(), "4.2.4") >= 0;
    }
}
