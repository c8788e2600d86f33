/*
 * Checks, without a running server, the helpers the filter logics depend on: URI normalising on
 * mock requests, the arithmetic-only expression check, QvdLogicManager halting once a logic sets
 * 403, SecurityPropertiesConfigLogic leaving a bean alone, and QvdLoader's dynamic properties
 * written into a StandardEnvironment.
 */
package com.jaltenia.security.patch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.jaltenia.security.SecurityProperties;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.TemplateParamUtils;
import com.jaltenia.security.patch.config.logic.SecurityPropertiesConfigLogic;
import com.jaltenia.security.patch.qvd.QvdLoader;
import com.jaltenia.security.patch.qvd.logic.QvdLogicManager;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The rules the filter logics rest on: URI normalising, expression matching and the manager's
 * stop at the first refusal; the config logic and QvdLoader run from the class folder.
 */
class PatchRulesTest {

    /**
     * The request URI is given raw, context path included, so uriProcessor has to decode it and
     * strip the context itself.
     */
    static String uri(String contextPath, String requestUri) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", requestUri);
        request.setContextPath(contextPath);
        return JalteniaURIStringUtils.uriProcessor(request);
    }

    @Test
    void uriProcessorDecodesStripsContextAndSlashes() throws Exception {
        // %61 is decoded to a, the double slash collapsed and the trailing slash dropped.
        assertEquals("/actuator/env", uri("", "/%61ctuator//env/"));
        // The /app context is removed and every run of slashes becomes one.
        assertEquals("/api/a/b", uri("/app", "/app/api//a///b//"));
        // Decoding turns %2E into a dot but the dot segment stays, so a later rule can still see
        // and refuse /./.
        assertEquals("/x/./y", uri("", "/x/%2E/y"));
        // The root keeps its single slash rather than becoming empty.
        assertEquals("/", uri("", "/"));
    }

    @Test
    void matchAcceptsOnlyPlainArithmetic() {
        // Every placeholder, {c.d} included, becomes 0, leaving only digits, a decimal point,
        // operators, parentheses and spaces.
        assertTrue(TemplateParamUtils.match(TemplateParamUtils.replaceBracesContentWithZero("({a} + 1.5) * {b} % 2 / {c.d} - 3")));
        // Replacement gives 0.toString(), whose letters fail the check.
        assertFalse(TemplateParamUtils.match(TemplateParamUtils.replaceBracesContentWithZero("{a}.toString()")));
        assertFalse(TemplateParamUtils.match("a.b"));
        assertFalse(TemplateParamUtils.match("1 + x"));
        assertFalse(TemplateParamUtils.match("new int[1]"));
    }

    @Test
    void managerStopsAtTheFirstRefusal() throws Exception {
        QvdLogicManager manager = new QvdLogicManager();
        List<String> ran = new ArrayList<>();
        manager.register((req, resp, chain) -> ran.add("first"));
        manager.register((req, resp, chain) -> {
            ran.add("refusing");
            resp.setStatus(403);
        });
        manager.register((req, resp, chain) -> ran.add("after"));
        manager.doQvdFilterLogic(new MockHttpServletRequest(), new MockHttpServletResponse(), new MockFilterChain());
        // The 403 set by the second logic ends the run, so the third never adds to the list.
        assertEquals("[first, refusing]", ran.toString());
    }

    @Test
    void configLogicKeepsThePatternsWithoutItsResource() {
        SecurityProperties properties = new SecurityProperties();
        properties.setAllowedPatterns(new String[] {"/login"});
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(SecurityProperties.class, () -> properties);
        context.refresh();
        new SecurityPropertiesConfigLogic().changeConfig(context);
        // With no resource for the logic on the test class path, the allowed patterns stay as they
        // were.
        assertArrayEquals(new String[] {"/login"}, properties.getAllowedPatterns());
    }

    @Test
    void dynamicPropertiesKeepEachName() {
        StandardEnvironment environment = new StandardEnvironment();
        QvdLoader loader = new QvdLoader(environment);
        loader.setDynamicProperties("a", "1");
        loader.setDynamicProperties("b", "2");
        loader.setDynamicProperties("a", "3");
        // Setting a again replaces its value and leaves b in place, so each name keeps only its
        // latest value.
        assertEquals("3", environment.getProperty("a"));
        assertEquals("2", environment.getProperty("b"));
    }
}
