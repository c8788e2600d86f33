/*
 * Filters multipart uploads whose files, read as ZIP archives, hold entry names flagged by
 * configuration. getParts keeps parts without a filename, and keeps PDF-named parts when the
 * request URI is not in SENSITIVE_URL. Every other file part is read into memory and handed to
 * hasPathTraversal, which writes it to a temporary file, opens it with ZipFile and checks each
 * entry name against PARAM and the SENSITIVE_KEY_LISTS suffixes. Parts that match, that look like
 * ZIP data but cannot be read as one, or whose stream fails to read are dropped, while files that
 * are not ZIP at all are kept.
 */
package com.jaltenia.security.patch.filter.wrapper;

import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResourceOperator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import net.jaltenia.common.file.FileUtils;
import net.jaltenia.common.lang.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;

public class PdfverifierPreventWrapper extends HttpServletRequestWrapper {
    private static final Logger logger = LoggerFactory.getLogger(PdfverifierPreventWrapper.class);
    private static final String REGEX = SecurityResourceOperator.getStringWithKey("PdfverifierPreventWrapper.TYPE");
    /**
     * Matched as a plain substring of each entry name, with case kept.
     */
    private final static String PARAM = SecurityResourceOperator.getStringWithKey("PdfverifierPreventWrapper.PARAM");//文件名称敏感字段
    /**
     * Suffixes are compared against lower-cased entry names, so only lower-case keys can ever
     * match.
     */
    private static final List<String> SENSITIVE_KEY_LISTS = new ArrayList<>();
    /**
     * On these URIs PDF-named uploads are scanned like any other file instead of being kept
     * directly.
     */
    private static final List<String> SENSITIVE_URL = new ArrayList<>();

    static {
        SENSITIVE_KEY_LISTS.addAll(SecurityResourceOperator.getUriListWithKey("PdfverifierPreventWrapper.OTHER"));
        SENSITIVE_URL.addAll(SecurityResourceOperator.getUriListWithKey("PdfverifierPreventWrapper.SENSITIVE_URL"));
    }



    /**
     * 将request交给父类，便于调用对应的方法
     *
     * @param request 原始 request 请求对象
     * @throws IOException 发生异常
     */
    public PdfverifierPreventWrapper(HttpServletRequest request) throws IOException {
        super(request);
    }

    @Override
    public Collection<Part> getParts() throws ServletException, IOException {
        Collection<Part> parts = super.getParts();
        // The URI is worked out once per request and compared with SENSITIVE_URL for each PDF
        // part.
        String url = JalteniaURIStringUtils.uriProcessor((HttpServletRequest) super.getRequest());
        List<Part> newParts = new ArrayList<>();
        for (Part part : parts) {

            String headerValue = part.getHeader("Content-Disposition");
            ContentDisposition disposition = ContentDisposition.parse(headerValue);
            // Parts without a filename, such as ordinary form fields, skip all checks and are
            // kept.
            String filename = disposition.getFilename();


            // 校验文件后缀名
            if(filename != null) {
                if (filename.startsWith("=?") && filename.endsWith("?=")) {
                    // A name in =?charset?encoding?text?= form is decoded first so its real
                    // extension is used; a Base64-encoded a.pdf is recognised as PDF only after
                    // decoding.
                    filename = MimeDelegate.decode(filename);
                }
                String fileType = FileUtils.getExtName(filename);
                // The extension is compared without case, so report.PDF also passes; on a URI
                // listed in SENSITIVE_URL, PDF parts fall through to the archive scan.
                if ("pdf".equalsIgnoreCase(fileType) && !JalteniaURIStringUtils.ListHaveStr(SENSITIVE_URL, url)) {
                    newParts.add(part);
                    continue;
                }
                try (InputStream in = part.getInputStream()) {
                    // 过滤文件名
                    byte[] ofdBytes = IOUtils.toByteArray(in);
                    boolean isContain = hasPathTraversal(ofdBytes);
                    // 压缩包内文件名异常就过滤
                    if (isContain) {
                        logger.warn("检测到穿越符！文件名称为{}", filename);
                        // A flagged part is left out of the result rather than failing the
                        // request.
                        continue;
                    }
                    newParts.add(part);
                } catch (IOException e) {
                    // A read failure drops the part too, since it is never added.
                    logger.error("解析流失败！", e);
                }
            } else {
                newParts.add(part);
            }
        }

        return newParts;
    }
    private boolean hasPathTraversal(byte[] ofdBytes) throws IOException {
        // A random name per call keeps concurrent uploads apart; the relative path is resolved
        // against the JVM's working directory.
        String ofdPath = UUID.randomUUID() + ".ofd";
        ZipFile zipFile = null;
        boolean written = false;
        try {
            org.apache.commons.io.FileUtils.writeByteArrayToFile(new File(ofdPath), ofdBytes);
            written = true;
            // Entry names are decoded as UTF-8.
            zipFile = new ZipFile(ofdPath, Charset.forName("UTF-8"));
            Enumeration<? extends ZipEntry> entries = zipFile.entries();//zip里的文件
            ZipEntry zipEntry;
            while (entries.hasMoreElements()) {
                zipEntry = entries.nextElement();
                String entryName = zipEntry.getName();
                // The PARAM test is skipped for blank names, but the suffix loop below still runs
                // for them.
                if(StringUtils.isNotBlank(entryName) && entryName.contains(PARAM)) {
                    logger.warn("检测到文件名称异常！完整名称为：{}", entryName);
                    return true;
                }
                for (String key: SENSITIVE_KEY_LISTS) {
                    if (entryName.toLowerCase().endsWith(key)) {
                        logger.warn("检测到文件名称异常！文件名称为{}", entryName);
                        return true;
                    }
                }


            }
        } catch (Throwable e) {
            // 写文件失败或内容不是 zip 时直接返回false；内容为 zip 但无法完整读取时视为异常
            if (written && (zipFile != null || startsWithZipSignature(ofdBytes))) {
                logger.warn("压缩包解析失败！", e);
                return true;
            }
        } finally {
            if (zipFile != null) {
                // The archive is closed before the temporary file is deleted, and this cleanup
                // also runs after the early true returns.
                zipFile.close();
            }
            try {
                org.apache.commons.io.FileUtils.forceDelete(new File(ofdPath));
            } catch (Exception e) {
                // 删除临时文件失败时忽略
            }
        }
        return false;
    }

    private static boolean startsWithZipSignature(byte[] bytes) {
        // The first four bytes PK 03 04 are the ZIP local file header signature; null or shorter
        // input counts as not ZIP.
        return bytes != null && bytes.length >= 4
                && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4;
    }

    private static class MimeDelegate {

        /**
         * MimeUtility.decodeText decodes encoded words and leaves other text as it is; only
         * UnsupportedEncodingException is caught here.
         */
        public static String decode(String value) {
            try {
                return MimeUtility.decodeText(value);
            } catch (UnsupportedEncodingException ex) {
                // An unknown charset leaves the name as it came, so the part is scanned like any
                // other non-PDF file instead of failing the whole upload.
                return value;
            }
        }

    }
}
