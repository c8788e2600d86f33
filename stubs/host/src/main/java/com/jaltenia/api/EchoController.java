package com.jaltenia.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the rest of the host: any other path answers with what reached it after the
 * filters, so a wrapper's effect can be seen.
 */
@RestController
public class EchoController {

    @RequestMapping("/**")
    public Map<String, Object> echo(HttpServletRequest request) throws IOException, ServletException {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("method", request.getMethod());
        result.put("path", request.getRequestURI());
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/")) {
            result.put("parts", request.getParts().stream().map(p -> p.getName()).collect(Collectors.toList()));
        } else {
            result.put("body", IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
        }
        return result;
    }
}
