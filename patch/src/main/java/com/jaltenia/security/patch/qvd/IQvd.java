/*
 * Contract for types that return a Qvd number string through getQvdNum.
 */
package com.jaltenia.security.patch.qvd;

public interface IQvd {


    String getQvdNum();


}
