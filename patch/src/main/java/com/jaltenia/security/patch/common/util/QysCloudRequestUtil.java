/*
 * Posts a JSON-serialized object to a remote service and returns the response body as one string,
 * optionally through an HTTP proxy read from the Spring environment. Proxy settings are built
 * lazily into a static field on the first sendPostRequest that sees a proxy host property, and
 * getSystemProxy and setupProxyAuthentication read that field for each connection. getServiceUrl
 * derives the base address passed as cloudService, and getCodeFromJson pulls the "code" member out
 * of a returned body.
 */
package com.jaltenia.security.patch.common.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltenia.core.Version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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

public class QysCloudRequestUtil {

    private static final Logger logger = LoggerFactory.getLogger(QysCloudRequestUtil.class);

    private static ObjectMapper objectMapper = new ObjectMapper();


    private static final String CHECK_VERSION_URL_PREFIX = "https://gw.vendor.";


    /**
     * Stays null until buildSecurityProxyProperties stores a value; once set it is never rebuilt,
     * so later property changes are not picked up.
     */
    private static SecurityProxyProperties securityProxyProperties;

    /**
     * The URL is cloudService and uri joined as plain strings, so one of them must carry the
     * separating slash. Returns null for a null req without connecting; otherwise returns the body
     * from inputStreamProcess or throws on a non-200 status.
     */
    public static String sendPostRequest(String cloudService, String uri,Object req, ApplicationContext applicationContext) throws Exception{

          // Proxy setup runs before the null check on req. If the host property exists but both
          // host and enabled flag are empty, nothing is stored and this check repeats on the next
          // call.
          if(securityProxyProperties == null
                  && getProperty(applicationContext,"jaltenia.security.patch.proxy.host") != null){
              buildSecurityProxyProperties(applicationContext);
          }
    
            if (null == req){
                return null;
            }
            
            Proxy proxy = getSystemProxy(securityProxyProperties);
            URL url = new URL(cloudService + uri);
            // Passing Proxy.NO_PROXY here makes the connection go direct instead of through the
            // JVM's default proxy selector.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(proxy);
            //超时时间设置
            urlConnection.setConnectTimeout(3000);
            //读取超时时间设置 设置10分钟
            urlConnection.setReadTimeout(600000);
            //不使用缓存
            urlConnection.setUseCaches(false);
            //允许向http连接写入数据
            urlConnection.setDoOutput(true);
            //读取返回数据
            urlConnection.setDoInput(true);
            //设置传送数据类型
            urlConnection.setRequestMethod("POST");
            //设置传输协议格式
            urlConnection.setRequestProperty("content-type", "application/json; charset=utf-8");
            // The header must be set before getOutputStream below, because that call connects and
            // request properties can no longer be changed afterwards.
            setupProxyAuthentication(urlConnection, securityProxyProperties);
            try (PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8))){
                printWriter.print(objectMapper.writeValueAsString(req));
                printWriter.flush();
                // getResponseCode completes the exchange after the body is flushed; any status
                // other than 200, redirects included, ends in an exception naming the full URL and
                // code.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK){
                    throw new Exception(cloudService+uri+"请求连接失败,请优先确认网络连接是否正常 code: "+responseCode);
                }
                // Reading happens inside the try, so the writer is closed only after the response
                // has been consumed.
                return inputStreamProcess(urlConnection);
            }
    }

    /**
     * 读取返回数据，去除行之间的换行符
     */
    public static String inputStreamProcess(URLConnection urlConnection) {
        // Lines are concatenated with no separator, so a body of "{", "\"code\":0", "}" on three
        // lines comes back as {"code":0}. Any read failure is logged at debug level and yields
        // null instead of an exception.
        String result = null;
        try (InputStream inputStream = urlConnection.getInputStream();BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))){
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
            }
            result = response.toString();
            logger.debug("返回信息：{}", result);
        }catch (Exception ex){
            logger.debug("解析返回信息失败!",ex);
        }
        return result;
    }

    /**
     * For {"code":0} this returns 0, but for {"code":"0"} it returns "0" with the quotes, because
     * toString gives the JSON form of the node.
     */
    public static String getCodeFromJson(String json) throws Exception{

        JsonNode root = objectMapper.readTree(json);

        //获取code节点
        JsonNode resultNode = root.get("code");
        return resultNode.toString();
    }

    /**
     * When the server version does not start with "2", the suffix is the license type read by
     * reflection from the license bean, lower-cased. Otherwise it is the last dot-separated part
     * of the client's service URL with slashes removed, so "a.b.cn/" gives "cn". A missing service
     * URL or one without a dot falls back to a fixed default address.
     */
    public static String getServiceUrl(ApplicationContext applicationContext){
        String privVersion = Version.getServer();
        if (!privVersion.startsWith("2")){
            Object license = QysSecurityAopUtils.invokeBeanMethod(applicationContext,"com.jaltenia.license.LicenseUtil","getFromFile",new Class[]{},new Object[0]);
            Object licenseType = QysSecurityAopUtils.invokeObjectMethod("com.jaltenia.license.License","getLicenseType",new Class[]{},license,new Object[0]);
            return CHECK_VERSION_URL_PREFIX + licenseType.toString().toLowerCase();
        }else{
            String qysServiceUrl = (String)QysSecurityAopUtils.invokeBeanMethod(applicationContext,"com.jaltenia.client.JalteniaClient","getServiceUrl",new Class[]{},new Object[0]);
            if (null != qysServiceUrl){
                String[] parts = qysServiceUrl.split("\\.");
                if (parts.length > 1) {
                    String suffix =  parts[parts.length - 1].replace("/","");
                    return CHECK_VERSION_URL_PREFIX + suffix;
                }else{
                    return "https://gw.vendor.example";
                }
            }else {
                return "https://gw.vendor.example";
            }
        }
    }

    /**
     * Plain mutable holder; getSystemProxy and setupProxyAuthentication read its fields directly
     * rather than through the getters.
     */
    public static class SecurityProxyProperties {
        private boolean proxyEnabled;
        private String proxyHost;
        private int proxyPort;
        private String proxyUsername;
        private String proxyPassword;
        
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
    
    /**
     * Returns without storing anything when both the enabled flag and the host are empty.
     * Otherwise Integer.parseInt needs a numeric port and throws for null or other text, and an
     * enabled value other than case-insensitive "true", absence included, leaves the proxy
     * disabled.
     */
    private static void buildSecurityProxyProperties(ApplicationContext applicationContext){
        String proxyEnabled = getProperty(applicationContext, "jaltenia.security.patch.proxy.enabled");
        String proxyHost = getProperty(applicationContext, "jaltenia.security.patch.proxy.host");
        String proxyPort = getProperty(applicationContext, "jaltenia.security.patch.proxy.port");
        String proxyUsername = getProperty(applicationContext, "jaltenia.security.patch.proxy.username");
        String proxyPassword = getProperty(applicationContext, "jaltenia.security.patch.proxy.password");
        if (StringUtils.isEmpty(proxyEnabled) && StringUtils.isEmpty(proxyHost)) {
            return;
        }
        
        securityProxyProperties = new SecurityProxyProperties(
                proxyHost,
                Integer.parseInt(proxyPort),
                proxyUsername,
                proxyPassword,
                Boolean.parseBoolean(proxyEnabled)
        );
    }
    
    /**
     * A proxy is used only when the properties exist, are enabled and name a non-empty host; every
     * other case returns NO_PROXY.
     */
    private static  Proxy getSystemProxy(SecurityProxyProperties securityProxyProperties) {
        // 优先使用配置文件中的代理设置
        if (securityProxyProperties != null && securityProxyProperties.isProxyEnabled() && !StringUtils.isEmpty(securityProxyProperties.getProxyHost())) {
            logger.info("Using proxy: {}:{}", securityProxyProperties.proxyHost, securityProxyProperties.proxyPort);
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(securityProxyProperties.proxyHost, securityProxyProperties.proxyPort));
        }
        
        // 如果配置文件中没有代理设置，则返回无代理
        return Proxy.NO_PROXY;
    }

    private static void setupProxyAuthentication(HttpURLConnection conn, SecurityProxyProperties securityProxyProperties) {
        // Only when the proxy is enabled and a username is set, the header carries Base64 of
        // "username:password" in UTF-8; "u" and "p" give "Basic dTpw".
        if (securityProxyProperties != null && securityProxyProperties.proxyEnabled && !StringUtils.isEmpty(securityProxyProperties.proxyUsername)) {
            String auth = securityProxyProperties.proxyUsername + ":" + securityProxyProperties.proxyPassword;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedAuth);
        }
    }

    /**
     * A null context gives null, which also makes sendPostRequest skip proxy setup.
     */
    public static String getProperty(ApplicationContext applicationContext,String propertyName){
        if (applicationContext!=null){
            return applicationContext.getEnvironment().getProperty(propertyName);
        }
        return null;
    }
}
