package com.jaltenia.security.patch.qvd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read by QvdVersionCondition: targets lists exact server versions, and serialCode is checked
 * against jaltenia.patch.qvd.code.exclude.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Qvd {

    String [] targets() default {};
    String serialCode() default "";
}
