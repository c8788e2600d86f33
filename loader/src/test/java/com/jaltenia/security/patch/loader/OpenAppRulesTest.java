/*
 * Starts the host as the open application and checks that the dangerous open URL is refused with
 * its own message while /upgrade/start passes.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/**
 * The rules that depend on app open: DangerOpenUrlLogic refuses, UpgradePreventLogic passes.
 */
class OpenAppRulesTest {

    @BeforeAll
    static void start() throws Exception {
        // The application name alone selects the rules checked here.
        HostStandIn.start("--spring.application.name=open");
    }

    @AfterAll
    static void stop() {
        HostStandIn.stop();
    }

    @Test
    void dangerOpenUrlRefusesWithItsMessage() {
        ResponseEntity<String> response = HostStandIn.http.getForEntity("/api/open/script/run", String.class);
        assertEquals(403, response.getStatusCodeValue());
        // The refusal body carries the request path and a message that differs from the generic
        // refusal.
        assertEquals("{\"success\":false,\"code\":403,\"url\":\"/api/open/script/run\",\"message\":\"该接口因安全问题，禁止访问！\"}", response.getBody());
    }

    @Test
    void upgradePassesOnOpen() {
        WebappRulesTest.assertPassed("/upgrade/start");
    }
}
