/*
 * Runs the rules that need host state on a default-started host. Retrievals are reached with
 * RSA-encrypted contacts, and the registrationId left on users is read back. Sessions are driven
 * through login and cookie-bearing requests, and admin approvals go through the retrieval service,
 * into which one test injects failing advice. Binding, custom-code upload and download, and
 * sweep-code login are also checked. The class ends by publishing a ready event and inspecting
 * SecurityProperties. Tests share one host and its database, so approvals and marks from one test
 * stay visible to the others.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import com.jaltenia.company.auth.CompanyRetrieve;
import com.jaltenia.company.auth.CompanyRetrieveService;
import com.jaltenia.security.SecurityProperties;
import com.jaltenia.security.patch.loader.listener.QvdContextReadyListener;
import com.jaltenia.user.UserService;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The rules that use the host's sessions, users, retrievals, caches and custom code, on app webapp
 * and server 4.3.5: Qvd12Aspect (a failed approval reaches the caller through Qvd12Filter),
 * Qvd12Filter, BindingContactDealLogic, CustomCodePreventLogic, CustomCodeDealLogic,
 * SweepCodePreventLogic (from 4.3.4) and QvdContextReadyListener.
 */
class SessionRulesTest {

    @BeforeAll
    static void start() throws Exception {
        HostStandIn.start();
    }

    @AfterAll
    static void stop() {
        HostStandIn.stop();
    }

    static String encrypt(String contact) throws Exception {
        // Strips the PEM BEGIN/END lines; the MIME decoder tolerates the remaining line breaks
        // before the key spec is built.
        try (InputStream in = SessionRulesTest.class.getResourceAsStream("/rsa-public.pem")) {
            String pem = IOUtils.toString(in, StandardCharsets.UTF_8).replaceAll("-----[A-Z ]+-----", "");
            // RSA with PKCS#1 padding, with the ciphertext Base64-encoded as the form value.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(contact.getBytes(StandardCharsets.UTF_8)));
        }
    }

    static String userExist(String contact) throws Exception {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("encrypt", encrypt(contact));
        // The contact goes only in the "encrypt" form field.
        return HostStandIn.http.postForObject("/retrieve/userExist", form, String.class);
    }

    static String mark(String contact) {
        // "QVD-12" in registrationId marks a user whose retrieval is not yet approved; null means
        // no mark.
        return HostStandIn.context.getBean(UserService.class).findByContact(contact).getRegistrationId();
    }

    static int status(String url, String cookie) {
        return HostStandIn.get(url, cookie, null).getStatusCodeValue();
    }

    @Test
    void retrievalMarksNewUsersUntilApproved() throws Exception {
        // An existing user gets no mark. Both new contacts answer exist false and get the mark,
        // and the one sent with a dash and spaces is found under its digits only.
        assertEquals("{\"exist\":true}", userExist("13800000003"));
        assertNull(mark("13800000003"));
        assertEquals("{\"exist\":false}", userExist("139-0000 0008"));
        assertEquals("{\"exist\":false}", userExist("13900000009"));
        assertEquals("QVD-12", mark("13900000008"));
        assertEquals("QVD-12", mark("13900000009"));

        String cookie = HostStandIn.login("13900000008");
        // A marked user's session may reach the retrieval page and /login. /api/captcha passes
        // with a retrieval-page referer and is redirected with any other referer.
        assertEquals(200, status("/retrieve/page", cookie));
        assertEquals(200, status("/login", cookie));
        assertEquals(200, HostStandIn.get("/api/captcha", cookie, "http://localhost/retrieve/page").getStatusCodeValue());
        assertEquals(302, HostStandIn.get("/api/captcha", cookie, "http://localhost/contracts").getStatusCodeValue());
        // A fresh login is redirected to /login on the first other page. The repeat with the same
        // cookie expects 200, which its message puts down to the session having been expired.
        cookie = HostStandIn.login("13900000008");
        ResponseEntity<String> refused = HostStandIn.get("/contracts/list", cookie, null);
        assertEquals(302, refused.getStatusCodeValue());
        assertEquals(true, refused.getHeaders().getLocation().getPath().equals("/login"));
        assertEquals(200, status("/contracts/list", cookie), "the session was expired");

        // Finds the new user's retrieval by user id and approves it. This clears only that user's
        // mark, and their next login reaches other pages.
        CompanyRetrieveService retrieves = HostStandIn.context.getBean(CompanyRetrieveService.class);
        CompanyRetrieve example = new CompanyRetrieve();
        example.setUserId(HostStandIn.context.getBean(UserService.class).findByContact("13900000008").getId());
        HostStandIn.http.postForObject("/admin/retrieve/approve?id=" + retrieves.query(example).get(0).getId(), null, String.class);
        assertNull(mark("13900000008"));
        assertEquals("QVD-12", mark("13900000009"));
        assertEquals(200, status("/contracts/list", HostStandIn.login("13900000008")));
        // Approving without an id clears the mark of the other new user as well.
        HostStandIn.http.postForObject("/admin/retrieve/approve", null, String.class);
        assertNull(mark("13900000009"));
    }

    @Test
    void aFailedApprovalIsNotReportedAsDone() {
        CompanyRetrieveService retrieves = HostStandIn.context.getBean(CompanyRetrieveService.class);
        // A retrieval for user 3 is created; advice added to the service proxy then makes every
        // call on it throw.
        long id = retrieves.create(3L).getId();
        MethodInterceptor databaseDown = invocation -> {
            throw new IllegalStateException("database down");
        };
        ((Advised) retrieves).addAdvice(databaseDown);
        try {
            // Both the approval by id and the approval without an id must surface as 500 rather
            // than success. The advice is removed in finally so later tests use the working
            // service.
            assertEquals(500, HostStandIn.http.postForEntity("/admin/retrieve/approve?id=" + id, null, String.class).getStatusCodeValue());
            assertEquals(500, HostStandIn.http.postForEntity("/admin/retrieve/approve", null, String.class).getStatusCodeValue());
        } finally {
            ((Advised) retrieves).removeAdvice(databaseDown);
        }
    }

    @Test
    void bindingNeedsAPassedRetrievalWithMatchingCards() {
        // Only bizId 100 with userId 1 passes. Every other pair in the loop, including a request
        // with no bizId, gets 403 with the same message.
        WebappRulesTest.assertPassed("/api/user/binding/contact?bizId=100&userId=1");
        for (String query : new String[] {"bizId=100&userId=3", "bizId=101&userId=2", "bizId=102&userId=2", "bizId=404&userId=2", "userId=2"}) {
            ResponseEntity<String> response = HostStandIn.http.getForEntity("/api/user/binding/contact?" + query, String.class);
            assertEquals(403, response.getStatusCodeValue(), query);
            assertEquals("{\"success\":false,\"code\":403,\"url\":\"/api/user/binding/contact\",\"message\":\"请先认证完成后在绑定！\"}", response.getBody());
        }
    }

    @Test
    void customCodeUploadNeedsTheInnerCompanyAndDropsBadParts() {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The good part passes. The exec part fails only once the space before "(" is removed, and
        // the import part fails the import check.
        parts.add("good", WebappRulesTest.file("Good.java", "import java.util.List;\npublic class Good { }\n".getBytes(StandardCharsets.UTF_8)));
        parts.add("exec", WebappRulesTest.file("Bad.java", "class Bad { void a() { Runtime.getRuntime().exec (\"id\"); } }".getBytes(StandardCharsets.UTF_8)));
        parts.add("import", WebappRulesTest.file("Imp.java", "import java.io.File;\nclass Imp { }".getBytes(StandardCharsets.UTF_8)));
        HttpHeaders headers = new HttpHeaders();
        headers.add("Cookie", HostStandIn.login("13800000001"));
        // The inner-company user is forwarded with just the "good" part. Another user is refused,
        // and so is a request with no cookie.
        assertEquals("{\"method\":\"POST\",\"path\":\"/api/customcode/upload\",\"parts\":[\"good\"]}",
                HostStandIn.http.postForObject("/api/customcode/upload", new HttpEntity<>(parts, headers), String.class));
        headers.set("Cookie", HostStandIn.login("13800000002"));
        assertEquals(403, HostStandIn.http.postForEntity("/api/customcode/upload", new HttpEntity<>(parts, headers), String.class).getStatusCodeValue());
        assertEquals(403, HostStandIn.http.postForEntity("/api/customcode/upload", parts, String.class).getStatusCodeValue());
    }

    @Test
    void customCodeDownloadRenamesTheClassForInnerCompanyUsers() {
        String cookie = HostStandIn.login("13800000001");
        // For the inner-company user the rule answers itself with an attachment named after the
        // class and the class source.
        ResponseEntity<String> download = HostStandIn.get("/api/customcode/download?codeId=1", cookie, null);
        assertEquals("attachment; fileName=InvoiceRule.java", download.getHeaders().getFirst("Content-Disposition"));
        assertEquals("public class InvoiceRule {\n    public int apply(int a) {\n        return a + 1;\n    }\n}\n", download.getBody());
        // Without codeId, or for another user, the request reaches the host echo; with no cookie
        // it passes as well.
        assertEquals(true, HostStandIn.get("/api/customcode/download", cookie, null).getBody().startsWith("{\"method\":\"GET\""));
        assertEquals(true, HostStandIn.get("/api/customcode/download?codeId=1", HostStandIn.login("13800000002"), null).getBody().startsWith("{\"method\":\"GET\""));
        WebappRulesTest.assertPassed("/api/customcode/download?codeId=1");
    }

    @Test
    void sweepCodeNeedsAPreconditionFromServer434() {
        // From 4.3.4, a create with scene=logout leaves login refused, while scene=login lets it
        // pass.
        WebappRulesTest.assertRefused("/api/sweepcode/login");
        WebappRulesTest.assertPassed("/api/sweepcode/create?scene=logout");
        WebappRulesTest.assertRefused("/api/sweepcode/login");
        WebappRulesTest.assertPassed("/api/sweepcode/create?scene=login");
        WebappRulesTest.assertPassed("/api/sweepcode/login");
    }

    @Test
    void readyListenerRunsConfigAndReadyLogics() {
        SecurityProperties properties = HostStandIn.context.getBean(SecurityProperties.class);
        properties.setAllowedPatterns(new String[] {"/login", "/druid/**"});
        HostStandIn.context.publishEvent(new ApplicationReadyEvent(new SpringApplication(), new String[0], HostStandIn.context, null));
        assertArrayEquals(new String[] {"/login", "/security-patch/version", "/api/security-patch/version"}, properties.getAllowedPatterns());
        Object manager = HostStandIn.context.getBean(QvdContextReadyListener.class).getQvdLogicManager();
        // The single ready logic must have received the application context.
        Object versionCheck = ((List<?>) ReflectionTestUtils.getField(manager, "qvdContextReadyLogics")).get(0);
        assertNotNull(ReflectionTestUtils.getField(versionCheck, "applicationContext"));
    }
}
