/*
 * Contract whose executeLogic runs implementer code against a supplied Spring ApplicationContext.
 */
package com.jaltenia.security.patch.qvd;

import org.springframework.context.ApplicationContext;

public interface IQvdContextReadyLogic {

    void executeLogic(ApplicationContext applicationContext);

}
