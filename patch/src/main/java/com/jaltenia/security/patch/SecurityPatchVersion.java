package com.jaltenia.security.patch;

/**
 * 管理版本号
 */
public interface SecurityPatchVersion {
    
    /**
     * version string
     */
    final String VERSION = "1.4.0";

}
