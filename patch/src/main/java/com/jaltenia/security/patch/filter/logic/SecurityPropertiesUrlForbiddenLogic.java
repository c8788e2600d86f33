/*
 * Blocks requests whose processed URI passes the ListStartWithStr test against prefixes read from
 * config/security.properties. The file is split on commas rather than parsed as properties, and
 * registerForbiddenList reads it during class initialisation. When the file is absent, empty or
 * unreadable, the list stays empty and doQvdLogic lets every request through without processing
 * the URI.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jaltenia.common.lang.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 拦截 config/security.properties 中以逗号分隔配置的风险url前缀
 */
@SuppressWarnings("unchecked")
public class SecurityPropertiesUrlForbiddenLogic implements IQvdFilterLogic {

    private static final Logger logger = LoggerFactory.getLogger(SecurityPropertiesUrlForbiddenLogic.class);

    /**
     * CopyOnWriteArrayList lets request threads iterate while registerForbiddenList appends. Each
     * call to that public method adds to the existing entries, so repeated calls can duplicate
     * prefixes.
     */
    private static CopyOnWriteArrayList<String> RISK_URI = new CopyOnWriteArrayList<String>();

    /**
     * This is a relative path, resolved against the process working directory whenever the file is
     * accessed.
     */
    private static final Path SECURITY_FILE = Paths.get("config", "security.properties");


    static {
        try {
            // Throwable is caught here so a failure cannot abort class initialisation, which would
            // leave the class unusable.
            registerForbiddenList();
        } catch (Throwable e) {
            logger.error("获取拦截白名单异常！", e);
        }
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        if (!CollectionUtils.isEmpty(RISK_URI)) {
            String url = JalteniaURIStringUtils.uriProcessor(request);
            if (JalteniaURIStringUtils.ListStartWithStr(RISK_URI, url)) {
                logger.warn("安全补丁包临时白名单拦截，请联系管理员！:{}", url);
                SecurityResponseHelper.writeForbiddenJson(response, url);
                JalteniaURIStringUtils.setExecutedFlag(request, 1);
            }
        }
    }


    public static void registerForbiddenList() {

        try {
            if (Files.exists(SECURITY_FILE)) {

                byte[] bytes = Files.readAllBytes(SECURITY_FILE);
                String content = new String(bytes, StandardCharsets.UTF_8);

                if (!StringUtils.isEmpty(content)) {
                    logger.info("security.properties 存在！将对下面url进行拦截：！{}", content);
                    // Example: content " /a , ,/b\n" yields ["/a", "/b"]. trim removes spaces and
                    // line breaks around each item, and blank items are dropped.
                    List<String> items = Arrays.stream(content.split(",")).map(String::trim)
                            .filter(s -> !s.isEmpty())
                            .collect(Collectors.toList());
                    RISK_URI.addAll(Collections.unmodifiableList(items));
                } else {
                    logger.info("security.properties 存在！但是内容为null！");
                }

            } else {
                logger.info("security.properties 不存在！无需拦截额外url！");
            }
        } catch (Exception e) {
            logger.warn("读取 security.properties 失败: ", e);
        }
    }
}
