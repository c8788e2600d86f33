/*
 * Runs the upgrade as server 2.6.1 with the dl host removed from the hosts file, and the cloud
 * index offering a newer patch. The test waits for the download to come from the gateway host and
 * for the jar swap to finish. It then checks that the single report carries the 2.x server
 * version.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;

import example.patchvendor.cloud.CloudStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server 2.x with dl.patchvendor.example unresolvable: the report goes through the 2.x licence
 * and client, and the newer patch is downloaded from gw.patchvendor.example instead.
 */
class UpgradeFallbackTest {

    static CloudStandIn cloud;

    @BeforeAll
    static void start() throws Exception {
        // Set before start because the server version is read at start.
        System.setProperty("jaltenia.version.server", "2.6.1");
        // Written before HostStandIn.start(), which copies the full hosts file only when none
        // exists, so lines containing "dl." stay out and that host cannot be resolved.
        Files.write(HostStandIn.HOSTS, Files.readAllLines(Paths.get("../../../stubs/cloud/hosts")).stream()
                .filter(line -> !line.contains("dl.")).collect(Collectors.toList()));
        Files.createDirectories(AutoUpgradeTest.INDEX.getParent());
        // Serves the jar that earlier test classes leave in place, behind a 1.5.0 index line newer
        // than the 1.4.0 that LoaderTest expects from it, so the start-up run downloads.
        Files.copy(AutoUpgradeTest.JAR, AutoUpgradeTest.INDEX.resolveSibling("private-security-patch.jar"), StandardCopyOption.REPLACE_EXISTING);
        AutoUpgradeTest.index("2.6 1.5.0 private-security-patch.jar");
        cloud = new CloudStandIn(AutoUpgradeTest.INDEX.getParent().toFile(), 443);
        HostStandIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        HostStandIn.stop();
        cloud.stop();
        // Deleting the filtered hosts file lets later test classes get the full copy again.
        Files.delete(HostStandIn.HOSTS);
    }

    @Test
    void downloadFallsBackToTheGatewayAndTheReportUsesTheOldLicence() throws Exception {
        AutoUpgradeTest.await(() -> CloudStandIn.REQUESTS.contains("GET gw.patchvendor.example /patches/private-security-patch.jar"), 10);
        // The swap is finished once the _old file is gone, and the jar must exist afterwards.
        AutoUpgradeTest.await(() -> !Files.exists(Paths.get(AutoUpgradeTest.JAR + "_old")), 10);
        assertTrue(Files.exists(AutoUpgradeTest.JAR));
        // No request may name the dl host, and the one report must carry 2.6.1 as privVersion.
        assertFalse(CloudStandIn.REQUESTS.stream().anyMatch(r -> r.contains("dl.")));
        assertEquals(1, CloudStandIn.REPORTS.size());
        assertTrue(CloudStandIn.REPORTS.get(0).contains("\"privVersion\":\"2.6.1\""));
    }
}
