/*
 * Decides at startup whether the QVD-12 filter and aspect should load. Loading needs the server
 * version to be in a fixed list and the retrieval controller and service classes to be loadable.
 * Any exception during the check is logged as a warning and yields false, so a server without
 * those classes starts without the patch.
 */
package com.jaltenia.security.patch.qvd.component;

import com.jaltenia.core.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QvdComponentDispatch {

    private static final Logger logger = LoggerFactory.getLogger(QvdComponentDispatch.class);


    /**
     * Only the two QVD-12 component class names can be loaded; any other name gets false.
     * className must not be null.
     */
    public boolean qvdEvaluator(String className) {
        if (className.equals("com.jaltenia.security.patch.qvd.component.Qvd12Filter") || className.equals("com.jaltenia.security.patch.qvd.component.Qvd12Aspect")) {
            return shouldLoadQvd12();
        }
        return false;
    }

    /**
     * 判断是否载入qvd12补丁
     */
    public boolean shouldLoadQvd12() {
        // 防止某一个版本没有以下接口，导致启动失败，所以使用此种方法
        boolean shouldLoad = false;
        try {
            String privVersion = Version.getServer();
            // ClassLoader.loadClass throws ClassNotFoundException rather than returning null, so a
            // missing class ends in the catch block.
            Class clazz1 = getClass().getClassLoader().loadClass("com.jaltenia.api.CompanyRetrieveController");
            Class clazz2 = getClass().getClassLoader().loadClass("com.jaltenia.company.auth.CompanyRetrieveServiceImpl");
            Class clazz3 = getClass().getClassLoader().loadClass("com.jaltenia.api.CompanyRetrieveController");
            // The version string must match a list entry exactly, so "4.3.0" loads but "4.3" does
            // not.
            if (supportedVersions().contains(privVersion) && null != clazz1 && null != clazz2 && null != clazz3) {
                shouldLoad = true;
            }
        } catch (Exception e) {
            logger.warn("评估是否加载 {} 发生错误,错误信息{}", this.getClass().getName(), e.getMessage());
        }
        return shouldLoad;
    }

    public List<String> supportedVersions() {
        String[] versions = new String[]{"4.2.6", "4.2.7", "4.2.8", "4.2.9", "4.2.10", "4.3.0", "4.3.1", "4.3.2", "4.3.3", "4.3.4", "4.3.5", "4.3.6", "4.3.7"};
        // A new fixed-size list is built on every call.
        return Arrays.asList(versions);
    }


}
