/*
 * Runs the host application in the test JVM for each test class. start() sets a context class
 * loader, makes sure a hosts file exists, boots on a random port, and waits for the first scan. It
 * then builds an HTTP client that does not follow redirects. The shared context and http fields
 * are replaced on every start, so test classes call start() in @BeforeAll and stop() in @AfterAll.
 * login() and get() wrap the cookie and header handling that the rule tests repeat.
 */
package com.jaltenia.security.patch.loader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.jaltenia.HostApplication;
import com.jaltenia.security.patch.loader.filter.QvdFilter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Starts the host stand-in in this JVM (working directory target/work, with the built patch jar in
 * ./security/) and waits until the first scan has handed the logic manager to QvdFilter.
 */
public final class HostStandIn {

    /**
     * The names the JVM resolves (-Djdk.net.hosts.file): the cloud stand-in's, unless a test wrote
     * its own first.
     */
    public static final Path HOSTS = Paths.get("hosts");

    /**
     * Set by each start(); every test reads beans and environment through it.
     */
    public static ConfigurableApplicationContext context;

    /**
     * Client rooted at the host's random port; built after the context so that port is known.
     */
    public static TestRestTemplate http;

    private HostStandIn() {
    }

    public static void start(String... args) throws InterruptedException, IOException {
        // SecurityBeanPostProcessor needs a URLClassLoader as context loader, as the host's launcher gives.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], HostStandIn.class.getClassLoader()));
        // The full hosts file is copied only when none exists, so a filtered file written
        // beforehand, as UpgradeFallbackTest does, is kept.
        if (!Files.exists(HOSTS)) {
            Files.copy(Paths.get("../../../stubs/cloud/hosts"), HOSTS);
        }
        // "--server.port=0" goes first to get a free port, followed by the caller's arguments; the
        // chosen port is read back from local.server.port.
        String[] all = new String[args.length + 1];
        all[0] = "--server.port=0";
        System.arraycopy(args, 0, all, 1, args.length);
        context = SpringApplication.run(HostApplication.class, all);
        QvdFilter qvdFilter = context.getBean("QvdFilter", QvdFilter.class);
        // Waits up to 300 × 100 ms, 30 s, for the scan to set qvdLogicManager, and returns after
        // that whether or not it was set.
        for (int i = 0; i < 300 && ReflectionTestUtils.getField(qvdFilter, "qvdLogicManager") == null; i++) {
            Thread.sleep(100);
        }
        // Redirects are not followed, so tests can assert on 302 responses and their Location
        // header.
        SimpleClientHttpRequestFactory noRedirects = new SimpleClientHttpRequestFactory() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                super.prepareConnection(connection, httpMethod);
                connection.setInstanceFollowRedirects(false);
            }
        };
        String port = context.getEnvironment().getProperty("local.server.port");
        http = new TestRestTemplate(new RestTemplateBuilder().requestFactory(() -> noRedirects).rootUri("http://localhost:" + port));
    }

    /**
     * Signs in through the stand-in's /login and gives the session cookie.
     */
    public static String login(String contact) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("contact", contact);
        ResponseEntity<String> response = http.postForEntity("/login", form, String.class);
        // Keeps only the name=value part before the first ";" of the first Set-Cookie header,
        // ready to send back as a Cookie header.
        return response.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
    }

    /**
     * GET with the given cookie and referer headers; callers pass null for either when they have
     * none.
     */
    public static ResponseEntity<String> get(String url, String cookie, String referer) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, cookie);
        headers.add(HttpHeaders.REFERER, referer);
        return http.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    public static void stop() {
        context.close();
    }
}
