package net.jaltenia.common.lang;

/**
 * Stand-in for the host's string helpers: hands on to commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
