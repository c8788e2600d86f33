/*
 * For requests whose Content-Type contains application/json, getInputStream reads the whole body,
 * parses it into a Map, and serves either the re-serialized JSON or an empty body. Other content
 * types, a missing header and an empty body go to the wrapped stream. The shared objectMapper does
 * both the parse and the write-back. getParameterValues answers from the params copy, while
 * getParameter and getParameterMap are not overridden and still go to the wrapped request.
 */
package com.jaltenia.security.patch.filter.wrapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import net.jaltenia.common.lang.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the JSON body when the value under the TYPE_FIELD key, lowercased, equals FORBIDDEN_TYPE.
 * Parameters are captured once, at construction.
 */
public class UploaderPreventWrapper extends HttpServletRequestWrapper {

    private static final Logger logger = LoggerFactory.getLogger(UploaderPreventWrapper.class);

    /**
     * Both values are read once, at class initialization, from SecurityResourceOperator.
     */
    private static final String TYPE_FIELD = SecurityResourceOperator.getStringWithKey("UploaderPreventLogic.REGEX");

    private static final String FORBIDDEN_TYPE = SecurityResourceOperator.getStringWithKey("UploaderPreventLogic.PARAM");

    /**
     * HashMap.putAll copies the entries, but the String arrays stay shared with the request's own
     * map.
     */
    private Map<String, String[]> params = new HashMap<>();

    private static ObjectMapper objectMapper = new ObjectMapper();


    public UploaderPreventWrapper(HttpServletRequest request) throws IOException {
        super(request);
        Map<String, String[]> requestMap = request.getParameterMap();
        this.params.putAll(requestMap);
    }

    /**
     * 重写ServletInputStream，校验并重写前端传过来的 JSON 参数
     */
    @Override
    public ServletInputStream getInputStream() throws IOException {
        String header = super.getHeader("Content-Type");
        // 没有 Content-Type 时直接返回原始流
        if (StringUtils.isBlank(header)){
            return super.getInputStream();
        }
        // This is a substring test, so a header such as application/json;charset=UTF-8 also
        // qualifies.
        if (!header.contains("application/json")) {
            return super.getInputStream();
        }
        // Decoded as UTF-8 whatever charset the header names.
        String json = IOUtils.toString(super.getInputStream(), "utf-8");
        if (org.springframework.util.StringUtils.isEmpty(json)) {
            return super.getInputStream();
        }
        ByteArrayInputStream bis;
        try {
            // A body that is not a JSON object, or a non-string value under TYPE_FIELD, throws
            // here. Either case ends in an empty body.
            Map map = objectMapper.readValue(json, Map.class);
            // Case-insensitive on the request side only: the value is lowercased, FORBIDDEN_TYPE
            // is not.
            if (map.get(TYPE_FIELD) != null && FORBIDDEN_TYPE.equals(((String) map.get(TYPE_FIELD)).toLowerCase())) {
                logger.warn("监测到非法上传类型！,非法的类型：{}", map.get(TYPE_FIELD));
                // 非法上传类型时返回空内容
                bis = new ByteArrayInputStream("".getBytes("utf-8"));
            } else {
                // Written back through a plain Map, so floats pass through double: 1.10 comes back
                // as 1.1.
                bis = new ByteArrayInputStream(objectMapper.writeValueAsString(map).getBytes("utf-8"));
            }
        } catch (Exception e) {
            logger.info("监测到非法上传类型，error：{}", e);
            bis = new ByteArrayInputStream("".getBytes("utf-8"));
        }
        return new ParameterServletInputStream(bis);
    }

    @Override
    public String[] getParameterValues(String name) {
        // Returns null for any name missing from the copy taken at construction.
        return params.get(name);
    }

    /**
     * Serves the buffered body; read() returns -1 once the buffer is used up.
     */
    class ParameterServletInputStream extends ServletInputStream {

        private ByteArrayInputStream bis;

        public ParameterServletInputStream(ByteArrayInputStream bis) {
            this.bis = bis;
        }

        @Override
        public boolean isFinished() {
            return true;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            //为空即可
        }

        @Override
        public int read() throws IOException {
            return bis.read();
        }

    }
}
