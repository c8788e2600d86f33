/*
 * Builds a gateway address and posts JSON requests to it, calling into Spring beans by reflection
 * so that no compile-time dependency on their classes is needed. getServiceUrl picks the address
 * suffix from the license type or from the client's service URL, and both lookups go through
 * invokeBeanMethod and invokeObjectMethod. sendPostRequest opens an HttpURLConnection, optionally
 * routed and authenticated through the proxy described by SecurityProxyProperties, writes the
 * request as JSON and reads the body back through inputStreamProcess. The only shared state is the
 * static logger and the static ObjectMapper.
 */
package com.jaltenia.security.patch.loader.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltenia.core.Version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

/**
 * <p>
 * 通用工具类
 */
public class CommonUtil {

    private static final Logger logger = LoggerFactory.getLogger(CommonUtil.class);
    /**
     * Every address from getServiceUrl is this prefix plus a lowercase suffix.
     */
    private static final String CHECK_VERSION_URL_PREFIX = "https://gw.esign-gateway.";
    /**
     * One shared mapper serialises every request body in sendPostRequest.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Never returns null: each path appends some suffix to the prefix, and reflection failures
     * surface as RuntimeException from the invoke helpers.
     */
    public static String getServiceUrl(ApplicationContext applicationContext)
    {
        String privVersion = Version.getServer();
        // Servers whose version does not start with "2" use the license type as the suffix; only
        // versions starting with "2" fall through to the client-URL path below.
        if (!privVersion.startsWith("2"))
        {
            Object license = invokeBeanMethod(applicationContext,
                    "com.jaltenia.license.LicenseUtil", "getFromFile", new Class[] {}, new Object[] {});
            Object licenseType = invokeObjectMethod("com.jaltenia.license.License",
                    "getLicenseType", new Class[] {}, license, new Object[] {});
            // The license type is lowercased, so a type of "ABC" yields the prefix plus "abc".
            return CHECK_VERSION_URL_PREFIX + licenseType.toString().toLowerCase();
        }

        String qysServiceUrl = (String) invokeBeanMethod(applicationContext,
                "com.jaltenia.client.JalteniaClient", "getServiceUrl", new Class[] {}, new Object[] {});
        if (null != qysServiceUrl)
        {
            String[] parts = qysServiceUrl.split("\\.");
            if (parts.length > 1) {
                String suffix = parts[parts.length-1].replace("/", "");
                return CHECK_VERSION_URL_PREFIX + suffix;
            } else {
                // A URL with no dot has a single part, so it falls back to the same default as a
                // null URL.
                return CHECK_VERSION_URL_PREFIX + "example";
            }
        } else {
            return CHECK_VERSION_URL_PREFIX + "example";
        }
    }

    /**
     * 执行bean
     */
    public static Object invokeBeanMethod(ApplicationContext applicationContext,
                                          String typeName, String methodName, Class[] params, Object[] args) {
        // Stays null when getBean hands back null, so callers can receive null without an
        // exception.
        Object result = null;
        Method method;
        try {
            Class clazz = Class.forName(typeName);
            Object bean = applicationContext.getBean(clazz);
            if (null != bean) {
                // A null or empty parameter-type array selects the no-argument public method;
                // getMethod only finds public methods, including inherited ones.
                if (null != params && 0 != params.length) {
                    method = clazz.getMethod(methodName, params);
                } else {
                    method = clazz.getMethod(methodName);
                }
                method.setAccessible(true);
                // Null or empty args invoke with no arguments, so params and args must agree in
                // length or invoke throws.
                if (null != args && 0 != args.length) {
                    result = method.invoke(bean, args);
                } else {
                    result = method.invoke(bean);
                }
            }
        } catch (Exception e) {
            logger.error("execute bean method failed!", e);
            // The fixed message replaces the cause, which is only kept in the log above.
            throw new RuntimeException("\u5b89\u5168\u62e6\u622a\u65b9\u6cd5\u6267\u884c\u5931\u8d25");
        }
        return result;
    }

    /**
     * 执行对象
     */
    public static Object invokeObjectMethod(String typeName, String methodName, Class[] params,
                                            Object object, Object[] args) {
        Object result = null;
        Method method;
        try {
            Class clazz = Class.forName(typeName);

            // Same lookup rules as invokeBeanMethod, but the target is the given object; a null
            // object only works for static methods.
            if (null != params && 0 != params.length) {
                method = clazz.getMethod(methodName, params);
            } else {
                method = clazz.getMethod(methodName);
            }
            method.setAccessible(true);
            if (null != args && 0 != args.length) {
                result = method.invoke(object, args);
            } else {
                result = method.invoke(object);
            }
        } catch (Exception e) {
            logger.error("execute bean method failed!", e);
            throw new RuntimeException("\u5b89\u5168\u62e6\u622a\u65b9\u6cd5\u6267\u884c\u5931\u8d25");
        }
        return result;
    }


    /**
     * POST请求服务
     */
    public static String sendPostRequest(String cloudService, Object req, SecurityProxyProperties proxyProperties) throws Exception {
        // A null request returns null before any connection is opened.
        if (null == req) {
            return null;
        }
        URL url = new URL(cloudService);
        // 使用代理配置
        Proxy proxy = getSystemProxy(proxyProperties);
        // 打开和URL之间的HTTP连接
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(proxy);

        // 设置超时时间(单位：ms)
        urlConnection.setConnectTimeout(3000);
        // 读取超时
        urlConnection.setReadTimeout(600000);
        // Every connection setting and request header must be set before getOutputStream below,
        // because HttpURLConnection rejects header changes once connected.
        urlConnection.setUseCaches(false);
        // 允许写出请求体
        urlConnection.setDoOutput(true);
        // 设置可读
        urlConnection.setDoInput(true);

        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("content-type", "application/json; charset=utf-8");

        // 设置代理认证信息
        setupProxyAuthentication(urlConnection, proxyProperties);

        // Opening the output stream connects; the body is the Jackson JSON of req, encoded as
        // UTF-8.
        try (PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));) {
            printWriter.print(objectMapper.writeValueAsString(req));
            printWriter.flush();

            // 获取响应状态
            int responseCode = urlConnection.getResponseCode();
            // Only 200 counts as success, so 201 or 204 also throw, with the URL and code in the
            // message.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception(cloudService + "\u8bf7\u6c42\u8fde\u63a5\u5931\u8d25,\u8bf7\u4f18\u5148\u786e\u8ba4\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38 code: " + responseCode);
            }
            // The writer is still open here, so the response is read before try-with-resources
            // closes it.
            return inputStreamProcess(urlConnection);
        }
    }

    /**
     * 解析返回信息
     */
    public static String inputStreamProcess(URLConnection urlConnection) {
        // Returns null rather than throwing when the stream cannot be opened or read; the error is
        // logged at debug level only.
        String result = null;
        try (InputStream inputStream = urlConnection.getInputStream();
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));) {
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
            }
            result = response.toString();
            logger.debug("\u8fd4\u56de\u4fe1\u606f\uff1a{}", result);
        } catch (Exception e) {
            logger.debug("\u89e3\u6790\u8fd4\u56de\u4fe1\u606f\u5931\u8d25!", e);
        }
        return result;
    }

    /**
     * 根据代理配置获取代理，未启用时不使用代理
     */
    private static Proxy getSystemProxy(SecurityProxyProperties proxyProperties) {
        // A proxy is used only when the properties exist, are enabled and have a non-empty host;
        // otherwise the connection goes direct.
        if (proxyProperties != null && proxyProperties.isProxyEnabled() && !StringUtils.isEmpty(proxyProperties.getProxyHost())) {
            logger.info("Using proxy: {}:{}", proxyProperties.proxyHost, proxyProperties.proxyPort);
            // InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535.
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProperties.proxyHost, proxyProperties.proxyPort));
        } else {
            return Proxy.NO_PROXY;
        }
    }

    /**
     * 设置代理基础认证
     */
    private static void setupProxyAuthentication(HttpURLConnection conn, SecurityProxyProperties proxyProperties) {
        // The header is added only when the proxy is enabled and a username is set; the host is
        // not checked here, so this can run even when getSystemProxy chose no proxy.
        if (proxyProperties != null && proxyProperties.proxyEnabled &&
                !StringUtils.isEmpty(proxyProperties.proxyUsername)) {
            // Basic credentials are "user:password" in Base64, so "u" and "p" give "u:p" and the
            // header "Basic dTpw".
            String auth = proxyProperties.proxyUsername + ":" + proxyProperties.proxyPassword;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedAuth);
        }
    }

    /**
     * 代理配置
     */
    public static class SecurityProxyProperties {
        // 代理相关配置
        private boolean proxyEnabled;
        private String proxyHost;
        private int proxyPort;
        private String proxyUsername;
        private String proxyPassword;

        /**
         * Argument order differs from field order: the enabled flag comes last.
         */
        public SecurityProxyProperties(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, boolean proxyEnabled) {
            this.proxyEnabled = proxyEnabled;
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.proxyUsername = proxyUsername;
            this.proxyPassword = proxyPassword;
        }


        public boolean isProxyEnabled() {
            return proxyEnabled;
        }

        public void setProxyEnabled(boolean proxyEnabled) {
            this.proxyEnabled = proxyEnabled;
        }

        public String getProxyHost() {
            return proxyHost;
        }

        public void setProxyHost(String proxyHost) {
            this.proxyHost = proxyHost;
        }

        public int getProxyPort() {
            return proxyPort;
        }

        public void setProxyPort(int proxyPort) {
            this.proxyPort = proxyPort;
        }

        public String getProxyUsername() {
            return proxyUsername;
        }

        public void setProxyUsername(String proxyUsername) {
            this.proxyUsername = proxyUsername;
        }

        public String getProxyPassword() {
            return proxyPassword;
        }

        public void setProxyPassword(String proxyPassword) {
            this.proxyPassword = proxyPassword;
        }
    }
}
