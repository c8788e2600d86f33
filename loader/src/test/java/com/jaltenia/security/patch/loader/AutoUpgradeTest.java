/*
 * Drives the patch auto-upgrade against CloudStandIn through six tests that JUnit runs in @Order
 * sequence, each depending on the one before. The built patch jar is moved aside so the host
 * starts without one. That jar is served back through a one-line index file that index() rewrites
 * to change what the cloud offers. The tests share the cloud, the upgrade task and the static
 * REQUESTS and REPORTS lists, so they compare counts against snapshots. They then check the
 * download, load, report, version page, skip rules and unload.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import com.jaltenia.security.patch.loader.task.SecurityPatchAutoUpgradeTask;

import example.patchvendor.cloud.CloudStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * What reaches the cloud, in order, with the cloud stand-in on port 443: the auto upgrade with the
 * reload and unload it causes, the loaded patch's version, the version report and the version
 * page's cloud version, on app console with no jar in ./security/ at start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoUpgradeTest {

    /**
     * Path the loader scans for the patch; it is moved away before the host starts and restored
     * after all tests.
     */
    static final Path JAR = Paths.get(SecurityLibManager.SECURITY_JAR_PATH);

    /**
     * Holds the built jar for the whole class; stop() moves it back so later test classes, which
     * read SECURITY_JAR_PATH, find it again.
     */
    static final Path BACKUP = Paths.get("patch-backup.jar");

    /**
     * Single-line index inside the cloud/ directory that CloudStandIn serves; the served jar sits
     * beside it.
     */
    static final Path INDEX = Paths.get("cloud", "index");

    static CloudStandIn cloud;

    static SecurityPatchAutoUpgradeTask task;

    @BeforeAll
    static void start() throws Exception {
        // REPLACE_EXISTING lets a backup left by an aborted earlier run be overwritten instead of
        // failing the move.
        Files.move(JAR, BACKUP, StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(INDEX.getParent());
        // The served file carries the bytes of the moved-away jar, which is what lets the first
        // test compare MD5s of the download and the backup.
        Files.copy(BACKUP, INDEX.resolveSibling("private-security-patch.jar"), StandardCopyOption.REPLACE_EXISTING);
        index("4.3 1.4.0 private-security-patch.jar");
        // The cloud must already listen when the host starts, because the first test expects the
        // start-up run to fetch the patch.
        cloud = new CloudStandIn(INDEX.getParent().toFile(), 443);
        HostStandIn.start("--spring.application.name=console");
        task = HostStandIn.context.getBean(SecurityPatchAutoUpgradeTask.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The host is closed before the jar is restored.
        HostStandIn.stop();
        cloud.stop();
        Files.move(BACKUP, JAR, StandardCopyOption.REPLACE_EXISTING);
    }

    static void index(String line) throws Exception {
        Files.write(INDEX, Collections.singletonList(line));
    }

    /**
     * Polls every 100 ms up to seconds * 10 times, so 10 s means at most 100 checks, then
     * evaluates once more so the failure message fires only if the condition is still false.
     */
    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "not within " + seconds + " s");
    }

    static String patchVersion() {
        return HostStandIn.context.getBean(SecurityLibManager.class).getSecurityPatchVersion();
    }

    /**
     * REQUESTS is static and keeps growing across tests, so callers take a count before acting and
     * compare against it.
     */
    static long downloads() {
        return CloudStandIn.REQUESTS.stream().filter(r -> r.startsWith("GET ")).count();
    }

    @Test
    @Order(1)
    void startUpFetchesThePatchAndTheNextScanLoadsIt() throws Exception {
        String md5 = SecurityLibManager.md5ForFile(BACKUP.toFile());
        // Equal MD5s mean the downloaded jar landed at JAR with the same content as the served
        // file.
        await(() -> md5.equals(SecurityLibManager.md5ForFile(JAR.toFile())), 10);
        assertTrue(CloudStandIn.REQUESTS.contains("GET dl.patchvendor.example /patches/private-security-patch.jar"));
        // The version changes only once a later scan loads the new jar, hence the longer 40 s
        // wait.
        await(() -> "1.4.0".equals(patchVersion()), 40);
        // Neither the _new download file nor the _old copy may be left beside the jar.
        assertFalse(new File(JAR + "_new").exists() || new File(JAR + "_old").exists());
        assertEquals("{\"token\":\"demo-token\",\"identifier\":\"demo-identifier\",\"patchVersion\":\"1.4.0\",\"privVersion\":\"4.3.5\","
                + "\"privVersionInfo\":\"4.3.5.20240601\",\"customized\":false,\"customizedCode\":\"\",\"loaderVersion\":\"1.2.1\"}",
                CloudStandIn.REPORTS.get(0));
    }

    @Test
    @Order(2)
    void reportIsSentOnReadyOnlyWhenActivated() {
        int reports = CloudStandIn.REPORTS.size();
        MutablePropertySources sources = HostStandIn.context.getEnvironment().getPropertySources();
        // A blank token secret, added first so it shadows every other source, is what the test
        // uses to make the app count as not activated.
        sources.addFirst(new MapPropertySource("inactive", Collections.singletonMap("jaltenia.token.secret", " ")));
        ApplicationReadyEvent ready = new ApplicationReadyEvent(new SpringApplication(), new String[0], HostStandIn.context, null);
        HostStandIn.context.publishEvent(ready);
        assertEquals(reports, CloudStandIn.REPORTS.size());
        sources.remove("inactive");
        HostStandIn.context.publishEvent(ready);
        assertEquals(reports + 1, CloudStandIn.REPORTS.size());
    }

    @Test
    @Order(3)
    void versionPageShowsTheCloudVersionAndVerdict() throws Exception {
        String cookie = HostStandIn.login("13800000002");
        // The page reads the index on each request, so rewriting it to 1.5.0 changes the shown
        // cloud version and the verdict text without a restart.
        assertTrue(HostStandIn.get("/security-patch/info", cookie, null).getBody().contains("<td>1.4.0</td></tr><tr><td>升级结论</td><td>已是最新版本</td>"));
        index("4.3 1.5.0 private-security-patch.jar");
        assertTrue(HostStandIn.get("/security-patch/info", cookie, null).getBody().contains("<td>1.5.0</td></tr><tr><td>升级结论</td><td>存在风险，需要更新</td>"));
    }

    @Test
    @Order(4)
    void onlyANewerCloudVersionIsDownloaded() throws Exception {
        // With the cloud back at the loaded 1.4.0, a run must issue no GET; the one-second sleep
        // gives a download started by runner() time to show up.
        index("4.3 1.4.0 private-security-patch.jar");
        long downloads = downloads();
        task.runner();
        Thread.sleep(1000);
        assertEquals(downloads, downloads());
        // A newer 1.5.0 must produce exactly one more GET.
        index("4.3 1.5.0 private-security-patch.jar");
        task.runner();
        await(() -> downloads() == downloads + 1, 10);
    }

    @Test
    @Order(5)
    void switchesAndProxySettingsAreHonoured() throws Exception {
        int requests = CloudStandIn.REQUESTS.size();
        // Three runs, each of which must reach the cloud zero times: upgrade switched off, remote
        // inactive, and a proxy on loopback port 1. Each setting is put back after its run so
        // later tests see the normal task.
        ReflectionTestUtils.setField(task, "upgradeEnable", false);
        task.runner();
        ReflectionTestUtils.setField(task, "upgradeEnable", true);
        MutablePropertySources sources = HostStandIn.context.getEnvironment().getPropertySources();
        sources.addFirst(new MapPropertySource("offline", Collections.singletonMap("jaltenia.remote.active", "false")));
        task.runner();
        sources.remove("offline");
        ReflectionTestUtils.setField(task, "proxyEnabled", "true");
        ReflectionTestUtils.setField(task, "proxyHost", "127.0.0.1");
        ReflectionTestUtils.setField(task, "proxyPort", "1");
        task.runner();
        ReflectionTestUtils.setField(task, "proxyEnabled", "false");
        ReflectionTestUtils.setField(task, "proxyHost", "");
        assertEquals(requests, CloudStandIn.REQUESTS.size());
    }

    @Test
    @Order(6)
    void noUrlDeletesTheJarAndTheScanUnloadsIt() throws Exception {
        // A 4.2 line no longer matches the 4.3.5 server; the test expects runner() to delete the
        // jar before it returns.
        index("4.2 1.4.0 private-security-patch.jar");
        task.runner();
        assertFalse(Files.exists(JAR));
        // An empty version means the next scan unloaded the patch, after which the version URL
        // must pass through to the host.
        await(() -> "".equals(patchVersion()), 40);
        WebappRulesTest.assertPassed("/security-patch/version");
    }
}
