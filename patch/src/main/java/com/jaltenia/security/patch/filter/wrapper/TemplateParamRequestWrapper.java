/*
 * Wraps an HTTP request so that, for URIs matched by either configured list, the JSON body is read
 * whole, checked, and served again from memory, while other URIs get the original stream.
 * getInputStream drives the path: getBodyString drains the wrapped stream, the shared objectMapper
 * parses it, validateExpressions walks the tree, and the body is then re-serialized or replaced by
 * an empty one. A failed check, a parse error and any exception thrown during checking all give
 * the empty body. getReader builds on getInputStream, so both views of the body see the same
 * filtered bytes.
 */
package com.jaltenia.security.patch.filter.wrapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;
import com.jaltenia.security.patch.common.util.TemplateParamUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class TemplateParamRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger logger = LoggerFactory.getLogger(TemplateParamRequestWrapper.class);

    /**
     * Pattern for a letter, a dot and a letter in a row, as found inside "a.b".
     */
    private static final String TEMPLATE_PARAM_EDITS_ERROR_REGX;

    private static final List<String> TEMPLATE_PARAM_URI;

    private static final List<String> TEMPLATE_HTML_URI;

    /**
     * Floats are parsed as BigDecimal and kept exact, so re-serializing {"rate":1.10} writes 1.10
     * rather than a double-rounded or trimmed value. All requests share this instance, and
     * Jackson's ObjectMapper is thread-safe once configured.
     */
    private static ObjectMapper objectMapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    static {
        // Both URI lists are filled once, at class initialization, from SecurityResourceOperator,
        // and every wrapper instance shares them.
        TEMPLATE_PARAM_URI = new ArrayList<>();
        TEMPLATE_HTML_URI = new ArrayList<>();
        TEMPLATE_PARAM_EDITS_ERROR_REGX = "[a-zA-Z]\\.[a-zA-Z]";
        TEMPLATE_PARAM_URI.addAll(SecurityResourceOperator.getUriListWithKey("TemplateParamRequestWrapper.TEMPLATE_PARAM_URI"));
        TEMPLATE_HTML_URI.addAll(SecurityResourceOperator.getUriListWithKey("TemplateParamRequestWrapper.TEMPLATE_HTML_URI"));
    }

    /**
     * Nothing is read here; the body is read on each getInputStream call.
     */
    public TemplateParamRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);

    }

    /**
     * Goes through getInputStream, so code that reads the body as characters also gets the checked
     * body, decoded as UTF-8.
     */
    public BufferedReader getReader() throws IOException {
        return new BufferedReader(new InputStreamReader(this.getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // The URI comes from JalteniaURIStringUtils.uriProcessor and is matched with
        // ListStartWithStr. A match in either list sends the request through the check.
        String url = JalteniaURIStringUtils.uriProcessor(this);
        if (JalteniaURIStringUtils.ListStartWithStr(TEMPLATE_PARAM_URI, url) || JalteniaURIStringUtils.ListStartWithStr(TEMPLATE_HTML_URI, url)) {
            String requestBody = getBodyString(super.getInputStream());
            // This stream of the raw text is what gets served when the body is empty, because the
            // parse branch below is skipped then.
            ByteArrayInputStream bis = new ByteArrayInputStream(requestBody.getBytes(StandardCharsets.UTF_8));
            if (!StringUtils.isEmpty(requestBody)) {
                try {
                    // Parsing also checks the format: text that is not JSON throws, lands in the
                    // catch and gives an empty body.
                    JsonNode rootNode = objectMapper.readTree(requestBody);
                    // 解析并判断内容是否包含指定字符
                    boolean isValid = validateExpressions(rootNode);
                    if (!isValid) {
                        bis = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
                    } else {
                        // A passing body is written back from the tree, so whitespace between
                        // tokens is removed while values, exact decimals included, stay as parsed.
                        bis = new ByteArrayInputStream(objectMapper.writeValueAsString(rootNode).getBytes("utf-8"));
                    }
                } catch (Exception e) {
                    logger.info("监测到敏感字符失败，error：{}", e);
                    // Exceptions from validateExpressions also end here, for example an
                    // extensionParam string that is not a JSON object.
                    bis = new ByteArrayInputStream("".getBytes("utf-8"));
                }
            }
            return new DangerParamInputStream(bis);
        } else {
            // Requests outside both lists get the wrapped stream untouched.
            return super.getInputStream();

        }
    }

    /**
     * Non-static inner class, so an instance needs an enclosing TemplateParamRequestWrapper.
     */
    class TemplateParamEditDto {

        private List<TemplateParamDto> params;

        private List<TemplateParamDto> getParams() {
            return params;
        }

        private void setParams(List<TemplateParamDto> params) {
            this.params = params;
        }

        @Override
        public String toString() {
            return "TemplateParamEditDto{" +
                    "params=" + params +
                    '}';
        }
    }

    class TemplateParamDto {

        private String expression;

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        @Override
        public String toString() {
            return "TemplateParamDto{" +
                    "expression='" + expression + '\'' +
                    '}';
        }
    }

    class TemplateParamAddDto {

        private List<TemplateParamExtensionParamDto> params;

        private List<TemplateParamExtensionParamDto> getParams() {
            return params;
        }

        private void setParams(List<TemplateParamExtensionParamDto> params) {
            this.params = params;
        }

        @Override
        public String toString() {
            return "TemplateParamEditDto{" +
                    "params=" + params +
                    '}';
        }
    }

    class TemplateParamExtensionParamDto {

        private String extensionParam;

        public String getExtensionParam() {
            return extensionParam;
        }

        public void setExtensionParam(String extensionParam) {
            this.extensionParam = extensionParam;
        }

        @Override
        public String toString() {
            return "TemplateParamDto{" +
                    "expression='" + extensionParam + '\'' +
                    '}';
        }
    }

    /**
     * 通过BufferedReader和字符串Buffer从request中获取json数据
     */
    public static String getBodyString(ServletInputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        // 获取请求流
        BufferedReader reader = null;
        try {
            // Decodes as UTF-8 whatever character encoding the request declares.
            reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            String line = "";
            // 一次读入一行，直到读取到最后一行
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so line breaks are dropped: "{\n"a":1\n}"
                // becomes "{"a":1}".
                sb.append(line);
            }
        } catch (IOException e) {
            // A body cut off partway is not checked or passed on as if it were whole.
            throw e;
        } finally {
            // Both the caller's stream and the reader are closed here. A failed close is printed,
            // not thrown, so the text read so far is still returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Serves the rewritten body from the in-memory buffer. read() returns -1 and isFinished()
     * true once the buffer is used up.
     */
    class DangerParamInputStream extends ServletInputStream {

        private ByteArrayInputStream bis;

        public DangerParamInputStream(ByteArrayInputStream bis) {
            this.bis = bis;
        }

        @Override
        public boolean isFinished() {
            return bis.available() == 0;
        }

        @Override
        public boolean isReady() {
            // The whole body is already in memory, so no read has to wait.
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

    /**
     * Breadth-first walk that returns false at the first failing expression and true once the
     * queue drains. For
     * {"params":[{"expression":"x"},{"extensionParam":"{\"expression\":\"y\"}"}]}, the params
     * array is queued, then its two objects, and "x" is checked before "y".
     */
    private boolean validateExpressions(JsonNode rootNode) throws JsonProcessingException {
        // 广度遍历 JSON，校验所有 expression 及 extensionParam 中的 expression
        Queue<JsonNode> queue = new LinkedList<>();
        queue.add(rootNode);

        while (!queue.isEmpty()) {
            JsonNode node = queue.poll();
            // Scalars taken from the queue (numbers, text, booleans, null) are dropped without a
            // check.
            if (node.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    JsonNode fieldValue = field.getValue();
                    // An extensionParam string holds JSON of its own. It is parsed to a Map and
                    // only its top-level expression entry is checked. Text that is not a JSON
                    // object throws, and a non-string expression fails the String cast; either way
                    // the request ends with an empty body.
                    if (field.getKey().equals("extensionParam") && fieldValue.isTextual()) {
                        Map<String,Object> mapExtensionParam = objectMapper.readValue(fieldValue.asText(), Map.class);
                        String expression = (String) mapExtensionParam.get("expression");
                        // Empty or missing expressions are skipped rather than failed.
                        if (!StringUtils.isEmpty(expression)) {
                            // The expression goes through replaceBracesContentWithZero, and the
                            // result, not the raw text, must satisfy TemplateParamUtils.match.
                            String replacedStr = TemplateParamUtils.replaceBracesContentWithZero(expression);
                            if (!TemplateParamUtils.match(replacedStr)) {
                                logger.warn("监测到敏感字符！,eval 表达式：{},模拟转换后为：{}", expression,replacedStr);
                                return false;
                            }
                        }
                    } else if (field.getKey().equals("expression") && fieldValue.isTextual()) {
                        String expression = fieldValue.asText();
                        if (!StringUtils.isEmpty(expression)) {
                            String replacedStr = TemplateParamUtils.replaceBracesContentWithZero(expression);
                            if (!TemplateParamUtils.match(replacedStr)) {
                                logger.warn("监测到敏感字符！,eval 表达式：{},模拟转换后为：{}",expression,replacedStr);
                                return false;
                            }
                        }
                    } else {
                        // Every other value is queued, so expression keys are found at any depth.
                        queue.add(fieldValue);
                    }
                }
            } else if (node.isArray()) {
                // Array elements are queued in order.
                node.forEach(queue::add);
            }
        }
        return true;
    }

}
