/*
 * Writes the responses of the security filters: a 403 JSON body naming the refused url and a
 * message, a 200 JSON body from an AccessResult, or an HTML page whose ${KEY} slots setParam
 * fills. Both JSON writers set the status first and then go through writeJson, which serialises
 * with the one shared ObjectMapper and flushes, committing the response.
 */
package com.jaltenia.security.patch.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltenia.common.AccessResult;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 安全拦截响应输出
 */
public class SecurityResponseHelper {

    /**
     * An ObjectMapper can be shared by concurrent requests once configured, so one instance serves
     * every call.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Status 403, which stops QvdLogicManager from running later logics, and a JSON body naming
     * the url.
     */
    public static void writeForbiddenJson(HttpServletResponse response, String url) throws IOException {
        writeForbiddenJsonWithMsg(response, url, "安全拦截，禁止访问！");
    }

    public static void writeForbiddenJsonWithMsg(HttpServletResponse response, String url, String msg) throws IOException {
        // LinkedHashMap keeps insertion order, so the JSON always starts
        // {"success":false,"code":403, the prefix the tests match on.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        body.put("code", HttpServletResponse.SC_FORBIDDEN);
        body.put("url", url);
        body.put("message", msg);
        // The status has to be set before writeJson flushes, because flushing commits the response
        // and a later status change would not reach the client.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        writeJson(response, body);
    }

    public static void writeSuccessJson(HttpServletResponse response, AccessResult accessResult) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        writeJson(response, accessResult);
    }

    /**
     * Sets no status, so the response keeps whatever status it already had.
     */
    public static void writerHtmlInfo(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html);
        response.getWriter().flush();
    }

    /**
     * Replaces each ${KEY} in html with its value; arguments come in key, value pairs, and a null
     * value becomes empty.
     */
    public static String setParam(String html, String... keyValues) {
        // The bound i + 1 < length skips a trailing key with no value, so ("a","1","b") replaces
        // only ${a}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            String value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
            html = html.replace("${" + keyValues[i] + "}", value);
        }
        return html;
    }

    private static void writeJson(HttpServletResponse response, Object body) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(objectMapper.writeValueAsString(body));
        response.getWriter().flush();
    }
}
