/*
 * Loads two resources once, when the class is initialized: the jar holding this class is opened,
 * "security.rsc" is parsed into a map from decrypted keys to lists of decrypted values, and
 * "security.html" is read into one string. Getters serve these static values afterwards. A failure
 * while loading is logged and leaves the map empty or partly filled and the page an empty string,
 * so callers see missing keys rather than an initialization error.
 */
package com.jaltenia.security.patch.common.util;

import com.jaltenia.security.encrypt.RSAUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class SecurityResourceOperator {

    private static final Map<String,List<String>> SECURITY_SRC_MAP = new HashMap<>();

    private static String SECURITY_HTML = "";

    private static final Logger logger = LoggerFactory.getLogger(SecurityResourceOperator.class);

    private static ApplicationContext applicationContext;

    static {
        // The code source must be a jar file; when classes run from a directory, opening it fails
        // and the catch below only logs it.
        try {
            // 获取jar包所在路径
            URI uri = SecurityResourceOperator.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            String jarFilePath = new File(uri).getPath();
            JarFile jarFile = new JarFile(jarFilePath);
            ZipEntry rscEntry = jarFile.getEntry("security.rsc");
            ZipEntry htmlEntry = jarFile.getEntry("security.html");
            readRsc(jarFile,rscEntry);
            readHtml(jarFile,htmlEntry);
            jarFile.close();
            logger.debug("安全补丁包的url已经被加载SecurityResourceOperator,共加载个数：{}", SECURITY_SRC_MAP.size());
            logger.debug("安全补丁包的html已经被加载!");
        } catch (Throwable e) {
            logger.error("安全补丁包加载静态资源文件异常!", e);
        }
    }

    public static List<String> getUriListWithKey(String key){
        // An unknown key, as when the resources could not be loaded, gives an empty list.
        return SECURITY_SRC_MAP.getOrDefault(key, Collections.emptyList());
    }

    public static String getStringWithKey(String key){

        // The key must be present: for an unknown key map.get returns null and the chained get
        // throws NullPointerException.
        return SECURITY_SRC_MAP.get(key).get(0);
    }

    public static String getSecurityHtml(){
        return SECURITY_HTML;
    }

    public static String getStringWithKeyBase64(String key){

        // Decodes the first value as Base64 and builds the string with the platform default
        // charset.
        return new String(Base64.getDecoder().decode(SECURITY_SRC_MAP.get(key).get(0)));
    }

    /**
     * 读取rsc文件加入到内存
     */
    public static void readRsc(JarFile jarFile,ZipEntry zipEntry){
        // Each line has the form key:v1,v2 split at the first colon, and lines without a colon are
        // skipped. The key and each comma-separated value are decrypted separately, values are
        // trimmed and passed through replacePreUrl, and a key that decrypts to one already seen
        // replaces the earlier list, so "K:A,B" stores dec(K) mapped to [dec(A), dec(B)].
        try(InputStream inputStream = jarFile.getInputStream(zipEntry);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))){
            String line;
            while ((line = reader.readLine()) != null) {
                // 使用":"分割字符串
                String[] parts = line.split(":", 2); // 限制为2个部分
                if (parts.length == 2) {
                    String key = parts[0].trim(); // 获取key部分并去掉空格
                    String value = parts[1].trim(); // 获取value部分（包括逗号）
                    List<String> decodedValueList = new ArrayList<>();
                    String[] encodedValueList = value.split(",");
                    for (String encodeValue : encodedValueList){
                        String decodeValue = RSAUtils.decryptByDefaultPrivateKey(encodeValue);
                        decodedValueList.add(replacePreUrl(decodeValue.trim()));
                    }
                    String decodedKey = RSAUtils.decryptByDefaultPrivateKey(key);
                    SECURITY_SRC_MAP.put(decodedKey,decodedValueList);
                }
            }

            // 打印map中的信息
            for (Map.Entry<String, List<String>> entry : SECURITY_SRC_MAP.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                logger.debug("Key: {}", key);
                logger.debug("Value: {}", value);
            }
        } catch (Exception e){
            logger.error("加载rsc失败！", e);
        }
    }

    public static void readHtml(JarFile jarFile,ZipEntry zipEntry){
        try(InputStream inputStream = jarFile.getInputStream(zipEntry);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))){
            StringBuffer sb = new StringBuffer();
            String line;
            // Lines are joined without separators, so content that relies on line breaks, such as
            // a // comment in inline script, absorbs what followed it.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            SECURITY_HTML = sb.toString();
        } catch (Exception e){
            logger.error("加载html失败！", e);
        }
    }


    /**
     * 替换${preUrl}为真实值
     * @param str
     * @return java.lang.String
     */
    private static String replacePreUrl(String str) {
        try{
            // The context is looked up on every call, and any Throwable here leads to the fallback
            // value.
            applicationContext = CommonUtils.getApplicationContext();
        }catch (Throwable e){
            applicationContext = null;
        }

        // The placeholder is matched literally through Pattern.quote, but the replacement is not
        // quoted, so a configured value containing $ or \ is read by replaceAll as a group
        // reference or escape. Without a context or the property, "/${preUrl}/x" becomes "/api/x".
        if (applicationContext != null && applicationContext.getEnvironment().getProperty("jaltenia.preurl.string") != null) {
            return str.replaceAll(Pattern.quote("${preUrl}"), applicationContext.getEnvironment().getProperty("jaltenia.preurl.string"));
        }else {
            return str.replaceAll(Pattern.quote("${preUrl}"), "api");
        }
    }


}
