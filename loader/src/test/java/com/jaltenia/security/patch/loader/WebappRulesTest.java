/*
 * Runs each request rule against the host started by HostStandIn and checks, through its http
 * client, whether a request is refused with the 403 JSON body or reaches the echo endpoint, and
 * what body or parts get through. A properties file is written before the host starts and deleted
 * after it stops, so the file-based rule has prefixes to refuse. JSON posts are read back from the
 * echo's body field and multipart posts from its parts list. The last test reads the
 * SecurityProperties bean from the host's context.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.jaltenia.security.SecurityProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The request rules on app webapp that need nothing of the host's data and the config-bean rule
 * SecurityPropertiesConfigLogic.
 */
class WebappRulesTest {

    /**
     * A relative path, resolved against the test's working directory.
     */
    private static final Path SECURITY_PROPERTIES = Paths.get("config", "security.properties");

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(SECURITY_PROPERTIES.getParent());
        // The spaces and empty entries test the parsing: securityPropertiesFileRefusesItsPrefixes
        // expects both prefixes refused, so each entry must be trimmed and blank ones skipped.
        Files.write(SECURITY_PROPERTIES, " /temp-blocked, /other-blocked ,,".getBytes(StandardCharsets.UTF_8));
        HostStandIn.start();
    }

    @AfterAll
    static void stop() throws IOException {
        HostStandIn.stop();
        // Deleted only after the host stops; the config folder made in start is left in place.
        Files.delete(SECURITY_PROPERTIES);
    }

    /**
     * A refusal is a 403 whose body starts with success false and then code 403, in the key order
     * SecurityResponseHelper writes from its LinkedHashMap.
     */
    static void assertRefused(String url) {
        ResponseEntity<String> response = HostStandIn.http.getForEntity(URI.create(url), String.class);
        assertEquals(403, response.getStatusCodeValue(), url);
        assertEquals(true, response.getBody().startsWith("{\"success\":false,\"code\":403"), response.getBody());
    }

    /**
     * A pass is a 200 from the echo endpoint, whose JSON starts with the request method.
     */
    static void assertPassed(String url) {
        ResponseEntity<String> response = HostStandIn.http.getForEntity(URI.create(url), String.class);
        assertEquals(200, response.getStatusCodeValue(), url);
        assertEquals(true, response.getBody().startsWith("{\"method\":\"GET\""), response.getBody());
    }

    static String postJson(String url, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String echo = HostStandIn.http.postForObject(url, new HttpEntity<>(json, headers), String.class);
        // Cuts out the echo's body field: 7 is the length of "body": with its quotes and colon,
        // and the last character dropped is the closing brace. For
        // {"method":"POST","path":"/file/upload","body":""} it returns "" with its quotes, a JSON
        // string, which is what the tests compare.
        return echo.substring(echo.indexOf("\"body\":") + 7, echo.length() - 1);
    }

    @Test
    void dangerUrlForbiddenRefusesListedPrefixes() {
        assertRefused("/druid/index.html");
        // Only the listed prefix is refused; the same letters split by a slash pass.
        assertPassed("/dru/id");
    }

    @Test
    void dangerUrlPreventRefusesTraversalAndPathParameters() {
        // A dot segment or a semicolon path parameter in the path is refused.
        assertRefused("/contracts/./list");
        assertRefused("/contracts;jsessionid=1");
        // The ../ query value is refused on /file/download but passes on /contracts/list, so the
        // query check depends on the endpoint.
        assertRefused("/file/download?path=../../etc/passwd");
        assertPassed("/file/download?path=docs/a.pdf");
        assertPassed("/contracts/list?path=../x");
    }

    @Test
    void dangerOpenUrlPassesOnWebapp() {
        assertPassed("/api/open/datasource");
    }

    @Test
    void uploaderEmptiesTheForbiddenType() {
        // A forbidden file type empties the whole body, not just the field; an allowed one arrives
        // unchanged, shown here escaped inside the echoed JSON string.
        assertEquals("\"\"", postJson("/file/upload", "{\"fileType\":\"HTML\",\"name\":\"a\"}"));
        assertEquals("\"{\\\"fileType\\\":\\\"pdf\\\",\\\"name\\\":\\\"a\\\"}\"", postJson("/file/upload", "{\"fileType\":\"pdf\",\"name\":\"a\"}"));
    }

    @Test
    void upgradeIsRefusedOnWebappUnlessExcluded() {
        assertRefused("/upgrade/start");
        assertRefused("/api/update");
        // /upgrade/status is exempt while the other upgrade paths are refused.
        assertPassed("/upgrade/status");
    }

    @Test
    void pdfverifierDropsDangerousZips() throws IOException {
        // The same traversal bytes are sent once under a zip name and once under a pdf name.
        byte[] traversal = zip("../evil.txt");
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("traversal", file("a.zip", traversal));
        parts.add("sensitive", file("b.zip", zip("web/shell.jsp")));
        parts.add("clean", file("c.zip", zip("docs/readme.txt")));
        parts.add("text", file("notes.txt", "hello".getBytes(StandardCharsets.UTF_8)));
        parts.add("pdf", file("doc.pdf", traversal));
        parts.add("field", "plain");
        // On verify, the zip with a ../ entry and the zip with a .jsp entry are dropped; the clean
        // zip, the text file, the pdf-named part and the plain field are kept in their order.
        assertEquals("{\"method\":\"POST\",\"path\":\"/api/pdfverifier/verify\",\"parts\":[\"clean\",\"text\",\"pdf\",\"field\"]}",
                HostStandIn.http.postForObject("/api/pdfverifier/verify", parts, String.class));
        // The map is reused, so ofdverify gets the same files; there the pdf-named part holding
        // the traversal zip is dropped too.
        parts.remove("field");
        assertEquals("{\"method\":\"POST\",\"path\":\"/api/pdfverifier/ofdverify\",\"parts\":[\"clean\",\"text\"]}",
                HostStandIn.http.postForObject("/api/pdfverifier/ofdverify", parts, String.class));
    }

    @Test
    void templateParamEmptiesUnsafeExpressions() {
        // Braced placeholders around plain arithmetic pass, and the echo shows the body unchanged.
        assertEquals("\"{\\\"params\\\":[{\\\"expression\\\":\\\"({a}+1)*{b}\\\"}]}\"",
                postJson("/api/template/param", "{\"params\":[{\"expression\":\"({a}+1)*{b}\"}]}"));
        assertEquals("\"\"", postJson("/api/template/param/edit", "{\"params\":[{\"expression\":\"a.getClass()\"}]}"));
        // The expression is also checked inside the extensionParam string, which holds JSON of its
        // own.
        assertEquals("\"\"", postJson("/api/template/html", "{\"params\":[{\"extensionParam\":\"{\\\"expression\\\":\\\"T(Runtime)\\\"}\"}]}"));
    }

    @Test
    void documentParamEmptiesUnsafeExpressions() {
        assertEquals("\"{\\\"expression\\\":\\\"{a}/2\\\",\\\"name\\\":\\\"n\\\"}\"",
                postJson("/api/document/fillparam", "{\"expression\":\"{a}/2\",\"name\":\"n\"}"));
        assertEquals("\"\"", postJson("/api/document/fillparam", "{\"list\":[{\"expression\":\"x.y\"}]}"));
        assertEquals("\"\"", postJson("/api/document/fillparam", "{\"extensionParam\":\"{\\\"expression\\\":\\\"exec('id')\\\"}\"}"));
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.CONTENT_TYPE, "application/merge-patch+json");
        // The check is expected on a merge-patch JSON content type as well, not only on
        // application/json.
        assertEquals(true, HostStandIn.http.postForObject("/api/document/fillparam", new HttpEntity<>("{\"expression\":\"x.y\"}", headers), String.class).endsWith("\"body\":\"\"}"));
    }

    @Test
    void pinLoginRefusesAParameterHoldingEveryKeyword() {
        // %24, %7B and %7D decode to $, { and }; only a value holding all three is refused, so the
        // value without the closing brace passes, as does a request with no parameter.
        assertRefused("/pin/login?service=a%24%7Bb%7D");
        assertPassed("/pin/login?service=a%24%7Bb");
        assertPassed("/pin/login");
    }

    @Test
    void pinCatchRefusesTrue() {
        // Uppercase TRUE is refused, while 1 is not treated as true.
        assertRefused("/api/pin/catch?debug=TRUE");
        assertPassed("/api/pin/catch?debug=1");
    }

    @Test
    void securityPropertiesFileRefusesItsPrefixes() {
        assertRefused("/temp-blocked/a");
        assertRefused("/other-blocked");
        assertPassed("/temp-open");
    }

    @Test
    void configLogicDropsRiskyPatternsAndAddsTheAdditionalOnes() {
        // The patterns expected after the config logic ran in the host: the risky ones are gone
        // and the two security-patch version paths come last.
        assertArrayEquals(new String[] {"/login", "/retrieve/**", "/static/**", "/security-patch/version", "/api/security-patch/version"},
                HostStandIn.context.getBean(SecurityProperties.class).getAllowedPatterns());
    }

    /**
     * A zip with one entry of the given name holding a single byte; closing the stream writes the
     * central directory before the bytes are taken.
     */
    static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(1);
        }
        return bytes.toByteArray();
    }

    static ByteArrayResource file(String name, byte[] content) {
        // ByteArrayResource has no file name of its own; the override makes the multipart writer
        // send each part as a file with this name.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }
}
