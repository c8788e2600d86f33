/*
 * Runtime-retained marker annotation for types, with no attributes, so only its presence on a type
 * matters.
 */
package com.jaltenia.security.patch.qvd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface QvdFilter {

}
