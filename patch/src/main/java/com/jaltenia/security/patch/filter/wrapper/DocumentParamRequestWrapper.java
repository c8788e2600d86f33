/*
 * Checks expression strings inside JSON request bodies before the application reads them. When the
 * Content-Type names JSON, getInputStream reads the body once. If the raw text mentions
 * expression, it parses the body with the shared ObjectMapper and walks it breadth-first in
 * validateExpressions. It then hands on either the re-serialised tree or an empty body. Request
 * parameters are copied into params at construction and answered from there by getParameterValues,
 * and ParameterServletInputStream serves whichever bytes were chosen through the servlet stream
 * API.
 */
package com.jaltenia.security.patch.filter.wrapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.jaltenia.security.patch.common.util.TemplateParamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 包裹原来的 request , 对 JSON 请求体中的 expression 进行校验
 */
public class DocumentParamRequestWrapper extends HttpServletRequestWrapper {
    private static final Logger logger = LoggerFactory.getLogger(DocumentParamRequestWrapper.class);

    /**
     * 把所有的参数存储到一个新的map当中，
     */
    private Map<String, String[]> params = new HashMap<>();

    /**
     * Floats are parsed as BigDecimal and kept at their exact scale, so a value such as 0.10 or
     * 3.14159265358979323846 is written back as sent rather than rounded through double.
     */
    private static ObjectMapper objectMapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    private static final Pattern pattern = Pattern.compile("\\{.*?\\}");




    /**
     * The parameter map is copied once here, so getParameterValues answers from this snapshot; the
     * String[] values themselves are shared with the wrapped request's map.
     */
    public DocumentParamRequestWrapper(HttpServletRequest request) throws IOException {
        /**
         * 将request交给父类，便于调用对应的方法
         */
        super(request);
        /**
         * 将参数表中数据存储到map集合中
         */
        Map<String, String[]> requestMap = request.getParameterMap();

        params.putAll(requestMap);
    }

    /**
     * 获取最原始的request的输入流
     *
     * @return 输入字节流
     * @throws IOException 发生异常
     */
    @Override
    public ServletInputStream getInputStream() throws IOException {
        String header = super.getHeader("Content-Type");
        // A contains test without case, so "application/json;charset=utf-8", "APPLICATION/JSON"
        // and "+json" subtypes are checked as well.
        if (StringUtils.isEmpty(header) || !header.toLowerCase(Locale.ROOT).matches(".*(application/|\\+)json.*")) {
            // Bodies that are not JSON, and requests without a Content-Type, pass through without
            // being read.
            return super.getInputStream();
        }
        /**
         * 尝试获取 request 的 body 数据，在JavaWeb中
         * 对于request请求对象来说，InputStream只能使用一次，因为流对象的read指针会一直往下走，如果不对流对象做封装的话，使用一次流对象就没有数据了
         */
        String json = IOUtils.toString(super.getInputStream(), "utf-8");

        if (StringUtils.isEmpty(json)) {
            return super.getInputStream();
        }

        // 不含 expression 时原样返回
        if (!json.contains("expression")) {
            // A plain substring test on the raw text: a body with no expression key or value
            // anywhere is passed on as the text just read, re-encoded as UTF-8, without parsing.
            return new ParameterServletInputStream(new ByteArrayInputStream(json.getBytes("utf-8")));
        }

        // 过滤敏感字符
        ByteArrayInputStream bis;
        try {
            JsonNode rootNode = objectMapper.readTree(json);
            boolean isValid = validateExpressions(rootNode);
            // A failed check replaces the whole body with zero bytes rather than removing the
            // offending field, so the downstream reader sees an empty body.
            if (!isValid) {
                bis = new ByteArrayInputStream("".getBytes("utf-8"));
            } else {
                // Passing bodies are written back from the parsed tree, so whitespace and layout
                // may differ from what the client sent while numbers keep their exact digits.
                bis = new ByteArrayInputStream(objectMapper.writeValueAsString(rootNode).getBytes("utf-8"));
            }
        } catch (Exception e) {
            // 解析失败则返回空
            logger.info("监测到敏感字符失败，error：{}", e);
            // Any exception also yields an empty body, including malformed JSON, an extensionParam
            // string that is not a JSON object, or a non-string expression inside it.
            bis = new ByteArrayInputStream("".getBytes("utf-8"));
        }

        return new ParameterServletInputStream(bis);
    }

    /**
     * 检查所有 expression 值是否合法。如果有非法值则返回 false
     *
     * @param rootNode json根节点
     * @return 值存在校验
     * @throws JsonProcessingException 发生异常
     */
    private boolean validateExpressions(JsonNode rootNode) throws JsonProcessingException {
        // Breadth-first walk in which objects and arrays enqueue their children and scalars taken
        // from the queue are ignored; in {"a":[{"expression":"x"}]} the root enqueues the array,
        // the array enqueues its object, and that object's expression is checked.
        Queue<JsonNode> queue = new LinkedList<>();
        queue.add(rootNode);
        while (!queue.isEmpty()) {
            JsonNode node = queue.poll();

            if (node.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    JsonNode fieldValue = field.getValue();
                    // extensionParam holds a JSON document as text; only its top-level expression
                    // is checked and the rest of that text is not walked, while a non-textual
                    // extensionParam falls through and is walked like any other value.
                    if (field.getKey().equals("extensionParam") && fieldValue.isTextual()) {
                        Map<String, Object> mapExtensionParam = objectMapper.readValue(fieldValue.asText(), Map.class);
                        String expression = (String) mapExtensionParam.get("expression");
                        // A missing, null or empty expression counts as valid.
                        if (StringUtils.isEmpty(expression)) {
                            continue;
                        }
                        // The same two-step test is used for both keys: the expression is
                        // rewritten by TemplateParamUtils.replaceBracesContentWithZero and the
                        // rewritten text must satisfy TemplateParamUtils.match.
                        String replacedStr = TemplateParamUtils.replaceBracesContentWithZero(expression);

                        if (!TemplateParamUtils.match(replacedStr)) {
                            logger.warn("监测到敏感字符！,eval 表达式：{},模拟转换后为：{}", expression, replacedStr);
                            // The first failing expression ends the walk, so fields not yet
                            // visited are never looked at.
                            return false;
                        }
                        continue;
                    }

                    // An expression key whose value is not text, such as an object or array, is
                    // enqueued and its contents are walked instead.
                    if (field.getKey().equals("expression") && fieldValue.isTextual()) {
                        String expression = fieldValue.asText();
                        if (StringUtils.isEmpty(expression)) {
                            continue;
                        }
                        // 校验
                        String replacedStr = TemplateParamUtils.replaceBracesContentWithZero(expression);

                        if (!TemplateParamUtils.match(replacedStr)) {
                            logger.warn("监测到敏感字符！,eval 表达式：{},模拟转换后为：{}", expression, replacedStr);
                            return false;
                        }
                        continue;
                    }
                    queue.add(fieldValue);
                }
            } else if (node.isArray()) {
                node.forEach(queue::add);
            }
        }
        // Reached when the queue empties without a failure, including bodies where the word
        // expression appeared only inside some value.
        return true;
    }

    /**
     * 从保存的参数表中取值
     *
     * @param name 参数名
     * @return 参数值
     */
    @Override
    public String[] getParameterValues(String name) {
        // A name absent from the snapshot gives null.
        return params.get(name);
    }

    /**
     * Serves the checked body; isFinished is true once it is read, isReady is always true and the
     * listener is ignored.
     */
    class ParameterServletInputStream extends ServletInputStream {
        private ByteArrayInputStream bis;

        public ParameterServletInputStream(ByteArrayInputStream bis) {
            this.bis = bis;
        }

        @Override
        public boolean isFinished() {
            // For an empty body available() is already zero, so the stream reports finished before
            // any read.
            return bis.available() == 0;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener listener) {

        }

        @Override
        public int read() throws IOException {
            // Returns -1 once the bytes are used up, as ByteArrayInputStream does.
            return bis.read();
        }
    }

    private static String replaceBracesContentWithZero(String input) {
        Matcher matcher = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "0");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

}
