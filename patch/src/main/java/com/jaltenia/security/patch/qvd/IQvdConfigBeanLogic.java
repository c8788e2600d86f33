/*
 * Contract whose changeConfig receives the Spring ApplicationContext for implementers to act on.
 */
package com.jaltenia.security.patch.qvd;

import org.springframework.context.ApplicationContext;

public interface IQvdConfigBeanLogic {

    void changeConfig(ApplicationContext applicationContext);
}
