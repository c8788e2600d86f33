package com.jaltenia.security.patch.loader;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

/**
 * The rules that depend on app console: P8 once setup is complete; P7 with manual upgrade on.
 */
class ConsoleRulesTest {

    @BeforeAll
    static void start() throws Exception {
        HostStandIn.start("--spring.application.name=console", "--jaltenia.upgrade.manual=true");
    }

    @AfterAll
    static void stop() {
        HostStandIn.stop();
    }

    @Test
    void dbTestIsRefusedOnlyOnceSetupIsComplete() {
        WebappRulesTest.assertRefused("/api/setup/dbtest");
        MutablePropertySources sources = HostStandIn.context.getEnvironment().getPropertySources();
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
