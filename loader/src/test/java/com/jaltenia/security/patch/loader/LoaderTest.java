/*
 * Boots the host with default arguments and checks what the loader set up from the built patch
 * jar. It checks the registered QVD beans, the logic manager's lists against the jar's contents,
 * and the shared manager. It also checks QvdFilter's refuse-or-pass behaviour and the version
 * URLs.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import com.jaltenia.security.patch.loader.filter.QvdFilter;
import com.jaltenia.security.patch.loader.listener.QvdContextReadyListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The QVD components registered on a supported server, the patch loaded, QvdFilter and
 * SecurityPatchVersionLogic, in the host stand-in.
 */
class LoaderTest {

    @BeforeAll
    static void start() throws Exception {
        // No arguments, so the default application name and server version apply.
        HostStandIn.start();
    }

    @AfterAll
    static void stop() {
        HostStandIn.stop();
    }

    @Test
    void qvdComponentsAreRegisteredOnSupportedServer() {
        assertTrue(HostStandIn.context.containsBean("Qvd12Filter"));
        assertTrue(HostStandIn.context.containsBean("Qvd12Aspect"));
    }

    @Test
    void scanRegistersEveryLogicAndTheVersion() throws Exception {
        // The manager is a private field of QvdFilter, read through reflection.
        Object manager = ReflectionTestUtils.getField(HostStandIn.context.getBean("QvdFilter", QvdFilter.class), "qvdLogicManager");
        long filterLogics;
        try (JarFile jar = new JarFile(SecurityLibManager.SECURITY_JAR_PATH)) {
            // The pattern admits only letter-only class names directly in the logic package, so
            // nested classes (with "$") and subpackages are not counted. The jar is expected to
            // hold 19.
            filterLogics = Collections.list(jar.entries()).stream()
                    .filter(e -> e.getName().matches("com/jaltenia/security/patch/filter/logic/[A-Za-z]+\\.class")).count();
        }
        assertEquals(19, filterLogics);
        // The manager is expected to hold one filter logic per counted class, one config-bean
        // logic and one context-ready logic.
        assertEquals(filterLogics, ((List<?>) ReflectionTestUtils.getField(manager, "qvdFilterLogics")).size());
        assertEquals(1, ((List<?>) ReflectionTestUtils.getField(manager, "qvdConfigBeanLogics")).size());
        assertEquals(1, ((List<?>) ReflectionTestUtils.getField(manager, "qvdContextReadyLogics")).size());
        // The ready listener must hold the same manager instance as QvdFilter.
        assertEquals(manager, HostStandIn.context.getBean(QvdContextReadyListener.class).getQvdLogicManager());
        assertEquals("1.4.0", HostStandIn.context.getBean(SecurityLibManager.class).getSecurityPatchVersion());
    }

    @Test
    void filterStopsTheChainOnlyWhenARuleHalts() {
        ResponseEntity<String> refused = HostStandIn.http.getForEntity("/actuator/env", String.class);
        assertEquals(403, refused.getStatusCodeValue());
        // A refused request gets status 403 and a JSON body carrying the request path and the
        // refusal message.
        assertEquals("{\"success\":false,\"code\":403,\"url\":\"/actuator/env\",\"message\":\"安全拦截，禁止访问！\"}", refused.getBody());
        ResponseEntity<String> passed = HostStandIn.http.getForEntity("/contracts/list", String.class);
        assertEquals(200, passed.getStatusCodeValue());
        // A passed request reaches the host, whose body echoes the method, path and an empty body.
        assertEquals("{\"method\":\"GET\",\"path\":\"/contracts/list\",\"body\":\"\"}", passed.getBody());
    }

    @Test
    void versionUrlsAnswerThePatchVersion() {
        // Both the plain and the /api version URLs must answer with the loaded patch version.
        for (String url : new String[] {"/security-patch/version", "/api/security-patch/version"}) {
            ResponseEntity<String> response = HostStandIn.http.getForEntity(url, String.class);
            assertEquals(200, response.getStatusCodeValue());
            assertEquals("{\"success\":true,\"message\":\"1.4.0\"}", response.getBody());
        }
    }
}
