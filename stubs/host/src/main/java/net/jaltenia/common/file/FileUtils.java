package net.jaltenia.common.file;

import org.apache.commons.io.FilenameUtils;

/**
 * Stand-in for the host's file helpers: hands on to commons-io.
 */
public class FileUtils {

    public static String getExtName(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }
}
