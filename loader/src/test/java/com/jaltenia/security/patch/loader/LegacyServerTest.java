/*
 * Starts the host as server 4.2.5 with the UA flag off and checks the version-dependent behaviour.
 * The QVD components must be absent, sweep-code login needs its older precondition, and the UA
 * login path is refused.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server 4.2.5 with the UA flag off: SecurityBeanPostProcessor skips the QVD components,
 * SweepCodePreventLogic takes its below-4.3.4 precondition, UAPreventLogic refuses.
 */
class LegacyServerTest {

    @BeforeAll
    static void start() throws Exception {
        // The server version is a system property set before start and not cleared here.
        System.setProperty("jaltenia.version.server", "4.2.5");
        HostStandIn.start("--jaltenia.ua.enable=false");
    }

    @AfterAll
    static void stop() {
        HostStandIn.stop();
    }

    @Test
    void qvdComponentsAreSkippedOutsideTheirVersions() {
        assertFalse(HostStandIn.context.containsBean("Qvd12Filter"));
        assertFalse(HostStandIn.context.containsBean("Qvd12Aspect"));
    }

    @Test
    void sweepCodeNeedsAPreconditionBelowServer434() {
        // Login stays refused after the scene=login create and the
        // /sweepcode/create/a-b?sweep=true call. It passes only after
        // /api/sweepcode/create/abc?sweep=true.
        WebappRulesTest.assertRefused("/sweepcode/login");
        WebappRulesTest.assertPassed("/sweepcode/create?scene=login");
        WebappRulesTest.assertPassed("/sweepcode/create/a-b?sweep=true");
        WebappRulesTest.assertRefused("/sweepcode/login");
        WebappRulesTest.assertPassed("/api/sweepcode/create/abc?sweep=true");
        WebappRulesTest.assertPassed("/sweepcode/login");
    }

    @Test
    void uaIsRefusedWhileTheFlagIsOff() {
        // Only the exact login path is refused; a longer path under it passes.
        WebappRulesTest.assertRefused("/api/ua/login");
        WebappRulesTest.assertPassed("/api/ua/login/other");
    }
}
