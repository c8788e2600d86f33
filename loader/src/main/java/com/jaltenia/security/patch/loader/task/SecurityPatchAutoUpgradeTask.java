/*
 * Checks a remote patch service for a newer security patch jar and installs it under the working
 * directory's security folder. On the ready event, runner runs once and is then scheduled on a
 * cron trigger. runner posts the server's base version and compares the offered version with the
 * one securityLibManager reports. If the offer is newer, runner hands the file work to a
 * background thread. That thread backs up the jar, downloads with one retry on a backup host,
 * checks the MD5, copies the new bytes over the jar and restores the backup on any mismatch.
 */
package com.jaltenia.security.patch.loader.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltenia.core.SpringContextHolder;
import com.jaltenia.core.Version;
import com.jaltenia.core.config.GlobalPropertiesCache;
import com.jaltenia.security.encrypt.RSAUtils;
import com.jaltenia.security.patch.loader.SecurityLibManager;
import com.jaltenia.security.patch.loader.SecurityPatchLoaderVersion;
import com.jaltenia.security.patch.loader.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.jaltenia.common.http.HttpClient;
import net.jaltenia.common.lang.StringUtils;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * Runs share no in-memory upgrade state, only the three jar files under libsPath, so each run
 * starts from whatever files the previous one left.
 */
@Component
public class SecurityPatchAutoUpgradeTask implements ApplicationListener<ApplicationReadyEvent>, Ordered {

    private final Logger logger = LoggerFactory.getLogger(SecurityPatchAutoUpgradeTask.class);

    /**
     * Shared by all instances; it parses the service reply into plain Maps, where a small JSON
     * integer such as code becomes an Integer.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    // 获取当前工作目录
    private final String userDir = System.getProperty("user.dir");
    // 当前工作目录的路径
    private final String currentPath = new File(userDir).getPath();
    // 安全包的存储路径
    private final String libsPath = currentPath + File.separator + "security";

    private final String JAR_NAME = "private-security-patch.jar";
    private final String JAR_NAME_NEW = "private-security-patch.jar_new";
    private final String JAR_NAME_OLD = "private-security-patch.jar_old";

    /**
     * The installed jar, its backup taken before each download, and the download target; the
     * upgrade thread moves bytes between these three paths.
     */
    private final String SECURITY_PATCH_JAR = libsPath + File.separator + JAR_NAME;
    private final String SECURITY_PATCH_JAR_OLD = libsPath + File.separator + JAR_NAME_OLD;
    private final String SECURITY_PATCH_JAR_NEW = libsPath + File.separator + JAR_NAME_NEW;

    /**
     * A download URL that fails is retried once with backHost substituted for this host.
     */
    private final String oldHost = "dl.patchvendor.example";
    private final String backHost = "gw.patchvendor.example";

    /**
     * Resolved during construction, before any injected field is set, so getServiceUrl cannot rely
     * on them.
     */
    private final String SECURITY_PATCH_URL = getServiceUrl();

    // 当前 loader 的版本
    private final String LOADER_VERSION = SecurityPatchLoaderVersion.VERSION;

    @Autowired
    private GlobalPropertiesCache globalPropertiesCache;

    @Autowired
    private HttpClient httpClient;

    @Autowired
    private SecurityLibManager securityLibManager;

    /**
     * When false, runner still runs on schedule but stops before contacting the service.
     */
    @Value("${jaltenia.security.patch.upgrade.enable:true}")
    boolean upgradeEnable;

    /**
     * Empty by default, which makes getCron pick a random time within hour 7.
     */
    @Value("${jaltenia.security.patch.upgrade.cron:}")
    String cronExpression;

    // 是否启用HTTP代理
    @Value("${jaltenia.security.patch.proxy.enabled:false}")
    private String proxyEnabled;

    // HTTP代理主机
    @Value("${jaltenia.security.patch.proxy.host:}")
    private String proxyHost;

    // HTTP代理端口
    @Value("${jaltenia.security.patch.proxy.port:}")
    private String proxyPort;

    /**
     * Sent with proxyPassword as Basic proxy credentials on downloads, and passed on for the
     * version request.
     */
    @Value("${jaltenia.security.patch.proxy.username:}")
    private String proxyUsername;

    @Value("${jaltenia.security.patch.proxy.password:}")
    private String proxyPassword;

    @Override
    public int getOrder() {
        // One step ahead of LOWEST_PRECEDENCE, so this listener runs before those at lowest
        // precedence on the ready event.
        return Ordered.LOWEST_PRECEDENCE - 1;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // runner executes synchronously on the event thread first. This catch covers failures in
        // runner before its own try block, which also skip scheduling. It also covers scheduling
        // errors, such as a cron expression CronTrigger rejects.
        try {
            if (this.isActive()) {
                //立即执行一次升级任务
                runner();
                //按 cron 定时执行升级任务
                scheduled();
            }
        } catch (Exception e) {
            logger.warn("补丁包自动更新逻辑执行失败！", e);
        }
    }

    /**
     * With no configured expression, each call draws a fresh random second and minute for a
     * six-field Spring cron (second minute hour day month weekday) firing daily in hour 7. For
     * example, 12 and 40 give "12 40 7 * * ?", which fires at 07:40:12.
     */
    public String getCron() {

        if (StringUtils.isEmpty(cronExpression)) {
            int minute = ThreadLocalRandom.current().nextInt(0, 60);
            int second = ThreadLocalRandom.current().nextInt(0, 60);
            return String.format("%d %d 7 * * ?", second, minute);
        }

        return cronExpression;
    }

    /**
     * Each call builds a new scheduler; getCron is read once here, so a random time stays fixed
     * for this schedule. Exceptions from a run are logged so they do not reach the scheduler.
     */
    public void scheduled() {
        ConcurrentTaskScheduler scheduler = new ConcurrentTaskScheduler();
        scheduler.schedule(() -> {
            try {
                runner();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }, new CronTrigger(getCron()));
    }

    /**
     * Asks the service for the latest patch matching the server's major.minor version and, if it
     * is newer, starts the download thread and returns without waiting for it.
     */
    public void runner() {
        logger.warn("开始进行安全包升级检测！");
        logger.warn("检查频率为:{}", getCron());

        // 如果处于内网环境，不进行升级检测
        if (!globalPropertiesCache.get().isRemoteActive()) {
            logger.warn("处于内网环境，不进行安全包升级检测！");
            return;
        }

        if (!upgradeEnable) {
            logger.warn("开关未打开，不进行安全包升级检测！");
            return;
        }

        // Keeps the text before the first dot found from index 2 on: "3.5.2" gives "3.5". With no
        // such dot, indexOf returns -1 and substring throws; this sits outside the try below, so
        // that exception leaves runner.
        String baseVersion = Version.getServer().substring(0, Version.getServer().indexOf(".", 2));
        logger.info("【安全包升级检测】baseVersion ： {} !", baseVersion);
        try {
            Map<String, String> params = new HashMap<>();
            params.put("privVersion", baseVersion);
            // The proxy settings argument is null when no proxy is configured.
            String body = CommonUtil.sendPostRequest(SECURITY_PATCH_URL, params, buildSecurityProxyProperties());
            Map<String, Object> response = objectMapper.readValue(body, Map.class);
            logger.info("【安全包升级检测】公有云返回结果 ： {} !", objectMapper.writeValueAsString(response));
            // Proceeds only on code 0 with a non-null result; a missing code makes the Integer
            // unboxing throw, which the catch below logs.
            if (body != null && ((Integer) response.get("code")).intValue() == 0 && response.get("result") != null) {
                Map<String, String> resultMap = (Map<String, String>) response.get("result");
                String url = resultMap.get("url");
                String version = resultMap.get("version");
                // Empty when no patch version is known, which counts as outdated below.
                String versionCurrent = securityLibManager.getSecurityPatchVersion();
                String md5sum = resultMap.get("md5Sum");
                // Downloads when a URL is given and either no version is installed or the offered
                // one is strictly newer. "1.0.10" against "1.0.9" compares 1 and downloads, while
                // an equal version compares 0 and does nothing.
                if (!StringUtils.isEmpty(url) && (StringUtils.isEmpty(versionCurrent) || compare(version, versionCurrent) == 1)) {
                    logger.info("【安全包升级检测】下载url ： {} !", url);
                    // File work runs on its own thread, so runner, and with it the event or
                    // scheduler thread, returns at once.
                    Thread t = new Thread(() -> {
                        try {
                            checkDirectory();
                            // Arguments are target then source: backs up the installed jar to
                            // _old. This returns true without a backup when no jar is installed
                            // yet, and false only on a copy error, which skips the upgrade.
                            boolean copied = copyJarFile(SECURITY_PATCH_JAR_OLD, SECURITY_PATCH_JAR);
                            if (copied) {
                                boolean downloadFlag = downloadJar(url, JAR_NAME_NEW);
                                if (!downloadFlag) {
                                    deleteJarFile(SECURITY_PATCH_JAR_NEW);
                                    // Retries once on the backup host; a URL not containing
                                    // oldHost is retried unchanged.
                                    final String backUrl = url.replace(oldHost, backHost);
                                    logger.warn("【安全包升级检测】原始url下载失败 ： {}，将使用备用下载路径：{} !", url, backUrl);
                                    downloadFlag = downloadJar(backUrl, JAR_NAME_NEW);
                                }
                                File libFile = new File(SECURITY_PATCH_JAR_NEW);
                                // Installs only when the downloaded file's MD5 equals the md5Sum
                                // the service sent.
                                if (downloadFlag && md5sum.equals(SecurityLibManager.md5ForFile(libFile))) {
                                        // The copy's result is not checked here; the MD5 check on
                                        // the installed jar below catches a failed or partial
                                        // copy.
                                        overwriteFile(SECURITY_PATCH_JAR_NEW, SECURITY_PATCH_JAR);
                                        deleteJarFile(SECURITY_PATCH_JAR_NEW);
                                        // 覆盖后校验 md5，不一致则恢复旧包
                                        if (md5sum.equals(SecurityLibManager.md5ForFile(new File(SECURITY_PATCH_JAR)))) {
                                            // The backup is dropped only once the installed jar is
                                            // verified.
                                            deleteJarFile(SECURITY_PATCH_JAR_OLD);
                                        } else {
                                            deleteJarFile(SECURITY_PATCH_JAR_NEW);
                                            overwriteFile(SECURITY_PATCH_JAR_OLD, SECURITY_PATCH_JAR);
                                        }
                                } else {
                                    // On a failed download or MD5 mismatch, this discards the
                                    // partial _new file and copies the backup back. With no
                                    // backup, overwriteFile finds no source and leaves the jar as
                                    // it is.
                                    deleteJarFile(SECURITY_PATCH_JAR_NEW);
                                    overwriteFile(SECURITY_PATCH_JAR_OLD, SECURITY_PATCH_JAR);
                                }
                            }
                        } catch (Throwable e1) {
                            logger.error("更新安全补丁包异常，请确认！", e1);
                        }

                    }, "downloadSecurityPatch");
                    t.start();
                } else {
                    if (StringUtils.isEmpty(url)) {
                        // An empty URL in the reply removes the installed jar file; a version that
                        // is not newer leaves all files untouched.
                        deleteJarFile(SECURITY_PATCH_JAR);
                    }
                }
            } else {
                logger.warn("访问公有云接口未取得返回值，请确认！");
            }
        } catch (Throwable e) {
            logger.error("访问公有云接口未取得返回值，请确认！", e);
        }
    }

    /**
     * mkdirs creates the whole missing chain; its result is not checked, so a failure surfaces
     * later as a copy or download error.
     */
    private void checkDirectory() {
        File file = new File(libsPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void deleteJarFile(String filePath) {
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * FileUtils.copyFile replaces an existing target, so a backup left by an earlier run is
     * overwritten.
     */
    private boolean copyJarFile(String targetFilePath, String sourceFilePath) {
        File f = new File(sourceFilePath);
        File fileTarget = new File(targetFilePath);
        if (f.exists()) {
            try {
                FileUtils.copyFile(f, fileTarget);
            } catch (IOException e) {
                logger.error("copy file error", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the source's bytes into the target path, truncating it first, so the jar keeps its
     * path. Returns false when the source is missing or any I/O fails, reporting to standard error
     * rather than the logger.
     */
    private boolean overwriteFile(String srcFile, String tgFile) {
        File sourceFile = new File(srcFile);
        File targetFile = new File(tgFile);

        if (!sourceFile.exists()) {
            System.err.println("Source file does not exist: " + sourceFile.getAbsolutePath());
            return false;
        }

        // Ensure the target directory exists
        try {
            if (!targetFile.exists()) {
                // Needed because FileOutputStream cannot create missing parent directories.
                targetFile.getParentFile().mkdirs(); // Create directory if it doesn't exist
                targetFile.createNewFile(); // Create the file if it doesn't exist
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Use try-with-resources to handle input and output streams
        try (FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
             FileChannel outChannel = new FileOutputStream(targetFile, false).getChannel()) {

            long size = inChannel.size();
            long position = 0;
            // transferTo may move fewer bytes than asked. With size 5000 and a first transfer of
            // 4096, position becomes 4096 and the next call asks for 904. A zero result ends the
            // loop, which may leave a short copy.
            while (position < size) {
                long transferred = inChannel.transferTo(position, size - position, outChannel);
                if (transferred <= 0) {
                    break;
                }
                position += transferred;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Moves the source onto the target, replacing any existing file. On failure the source is
     * deleted and an empty target removed; a successful move of an empty file also deletes the
     * result.
     */
    private boolean modifyFileName(String sourceFilePath, String targetFilePath) {
        File srcFile = new File(sourceFilePath);
        File targetFile = new File(targetFilePath);
        try {
            Files.move(srcFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("move file error", e);
            srcFile.delete();
            if (targetFile.exists() && targetFile.length() == 0L) {
                targetFile.delete();
            }
            return false;
        }
        if (targetFile.exists() && targetFile.length() == 0L) {
            targetFile.delete();
        }
        return true;
    }

    /**
     * Streams the URL into libsPath/libName and returns true only after a 200 response has been
     * fully written. A failed or partial download leaves whatever bytes were written, which the
     * callers delete.
     */
    private boolean downloadJar(final String downloadUrl, final String libName) {
        File libFile = new File(libsPath, libName);
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean flag = false;
        try {
            URL url = new URL(downloadUrl);
            logger.info("Downloading library: {}", url);

            // 根据配置获取代理
            Proxy proxy = getSystemProxy();

            if (proxy != null) {
                conn = (HttpURLConnection) url.openConnection(proxy);
                logger.debug("Using proxy: {}", proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // Only the connect phase is bounded at 3 seconds; reads use the connection's default.
            conn.setConnectTimeout(3000);

            // 添加代理认证（如果需要Basic Auth）
            setupProxyAuthentication(conn);

            // For error statuses HttpURLConnection throws here, so those reach the catch; the
            // check below only separates 200 from other success codes, which return false.
            inputStream = conn.getInputStream();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                outputStream = new FileOutputStream(libFile);
                int len;
                byte[] buffer = new byte[1024];
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                flag = true;
            }
            logger.info("Library saved to: {}", libFile.getAbsolutePath());
        } catch (Exception ex) {
            flag = false;
            logger.warn("Failed to openConnection from url:{}", downloadUrl);
            logger.error("error!", ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return flag;
    }


    /**
     * Returns true in every case, so onApplicationEvent always proceeds; the remote-access and
     * upgradeEnable checks live in runner.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Compares dot-separated numeric versions segment by segment, returning -1, 0 or 1 from
     * Integer.compare. When the shared prefix is equal, the longer version is greater: "1.2"
     * against "1.2.0" gives -1. A non-numeric segment throws NumberFormatException.
     */
    public static final int compare(String v, String v1) {
        String[] vs = v.split("\\.");
        String[] vs1 = v1.split("\\.");

        int n, n1;
        for (int i = 0; i < Math.min(vs.length, vs1.length); i++) {
            n = Integer.valueOf(vs[i]);
            n1 = Integer.valueOf(vs1[i]);
            if (n != n1) return Integer.compare(n, n1);
        }

        return Integer.compare(vs.length, vs1.length);
    }

    /**
     * 根据配置获取代理
     */
    private Proxy getSystemProxy() {
        // Requires the flag to be exactly "true" and a host to be set. An empty or non-numeric
        // port then throws NumberFormatException, which downloadJar's catch turns into a failed
        // download.
        if (!StringUtils.isEmpty(proxyEnabled) && proxyEnabled.equals("true") && !StringUtils.isEmpty(proxyHost)) {
            logger.info("Using proxy: {}:{}", proxyHost, proxyPort);
            return new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
        }

        return Proxy.NO_PROXY;
    }

    /**
     * 设置代理认证信息
     */
    private void setupProxyAuthentication(HttpURLConnection conn) {
        if (!StringUtils.isEmpty(proxyEnabled) && proxyEnabled.equals("true") && !StringUtils.isEmpty(proxyUsername)) {
            // Applied only when the proxy is enabled and a username is set, and the password may
            // be empty. For example, user "u" and password "p" give "u:p", sent as "Basic dTpw".
            String auth = proxyUsername + ":" + proxyPassword;
            String encodedAuth = Base64.getEncoder()
                    .encodeToString(auth.getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedAuth);
        }
    }

    private CommonUtil.SecurityProxyProperties buildSecurityProxyProperties() {
        // Unlike getSystemProxy, a non-empty host alone is enough here even with the flag off, and
        // the flag is passed on as a boolean. The port must parse, or the exception reaches
        // runner's catch. Returns null when neither condition holds.
        if ((!StringUtils.isEmpty(proxyEnabled) && proxyEnabled.equals("true")) || !StringUtils.isEmpty(proxyHost)) {
            return new CommonUtil.SecurityProxyProperties(proxyHost,
                    Integer.parseInt(proxyPort),proxyUsername,proxyPassword,Boolean.parseBoolean(proxyEnabled));
        }
        return null;
    }

    /**
     * 获取补丁升级服务地址
     */
    private static String getServiceUrl() {
        // If decryption throws, both values stay at their defaults; if only the lookup throws, the
        // default base gets the decrypted suffix. Errors are swallowed, so construction does not
        // fail here.
        String serviceUrl = "https://gw.patchvendor.example";
        String url = "";
        try {
            url = RSAUtils.decryptByDefaultPrivateKey("rlVLumJVju+V7hiGGGumS3jB97Utj0cQLwaZuHuNyAlGKmApbrm0lfr62PT/k1buKJnTJFNsusBfDgRAoceP+DL2B3kJfukbusMcR9cJ/KD5iH8jKrKVwPQRGSslgFrWYTDZo5NLrAQGeV5eTUSzqfZAMG9UlHn4g98GQKZjfJM=");
            serviceUrl = CommonUtil.getServiceUrl(SpringContextHolder.getApplicationContext());
        } catch (Exception ex) {
        }
        return serviceUrl + url;
    }
}
