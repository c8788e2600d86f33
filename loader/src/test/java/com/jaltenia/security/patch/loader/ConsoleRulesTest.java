/*
 * Checks the rules that depend on the console application name against a host started with manual
 * upgrade on. Each test sends requests through HostStandIn and uses WebappRulesTest's pass and
 * refuse assertions.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

/**
 * The rules that depend on app console: SecurityVersionInfoLogic for signed-in users,
 * DbTestPreventLogic once setup is complete; UpgradePreventLogic with manual upgrade on.
 */
class ConsoleRulesTest {

    @BeforeAll
    static void start() throws Exception {
        // The manual-upgrade flag is what lets /upgrade/start pass in the last test.
        HostStandIn.start("--spring.application.name=console", "--jaltenia.upgrade.manual=true");
    }

    @AfterAll
    static void stop() {
        HostStandIn.stop();
    }

    @Test
    void versionInfoPageIsForSignedInUsers() {
        String page = HostStandIn.get("/security-patch/info", HostStandIn.login("13800000002"), null).getBody();
        // The expected cells include the server version, patch version and loader version; the
        // empty cell is expected too.
        for (String value : new String[] {"<td>4.3.5</td>", "<td>1.4.0</td>", "<td>1.2.1</td>", "<td>是</td>", "<td></td>"}) {
            assertTrue(page.contains(value), value);
        }
        // A leftover "${" would mean a template placeholder was not filled in.
        assertFalse(page.contains("${"));
        WebappRulesTest.assertPassed("/security-patch/info");
    }

    @Test
    void dbTestIsRefusedOnlyOnceSetupIsComplete() {
        WebappRulesTest.assertRefused("/api/setup/dbtest");
        MutablePropertySources sources = HostStandIn.context.getEnvironment().getPropertySources();
        // Setting jaltenia.setup to "database" is the state in which dbtest must pass. The finally
        // block removes it so the other tests in the class see setup complete.
        sources.addFirst(new MapPropertySource("setup", Collections.singletonMap("jaltenia.setup", "database")));
        try {
            WebappRulesTest.assertPassed("/api/setup/dbtest");
        } finally {
            sources.remove("setup");
        }
    }

    @Test
    void upgradePassesWithManualUpgrade() {
        WebappRulesTest.assertPassed("/upgrade/start");
    }
}
