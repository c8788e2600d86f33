/*
 * Hands the ready application context to VersionCheckHelper to sync patch version info, keeping
 * the context in a field and logging any failure.
 */
package com.jaltenia.security.patch.ready.logic;

import com.jaltenia.security.patch.qvd.IQvdContextReadyLogic;
import com.jaltenia.security.patch.ready.helper.VersionCheckHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class VersionCheckLogic implements IQvdContextReadyLogic {

    private static final Logger logger = LoggerFactory.getLogger(VersionCheckLogic.class);
    private ApplicationContext applicationContext;

    @Override
    public void executeLogic(ApplicationContext applicationContext) {
        try {
            // Assigned before the helper call, so the field holds the context even when that call
            // throws.
            this.applicationContext = applicationContext;
            VersionCheckHelper.executeLogic(applicationContext);
        } catch (Exception e) {
            // Because the exception is only logged, executeLogic returns normally when the helper
            // fails.
            logger.error("【QVD】同步安全补丁包版本信息失败!", e);
        }
    }
}
