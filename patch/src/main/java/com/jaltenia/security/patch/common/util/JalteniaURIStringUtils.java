/*
 * Normalizes a request path for matching and keeps a per-request status flag as a request
 * attribute. uriProcessor runs urlDecode, context-path removal, removeDuplicateSlash and
 * removeEndSlash in that order, and the three list helpers test a normalized path against keyword
 * lists by substring, prefix or exact match.
 */
package com.jaltenia.security.patch.common.util;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

public class JalteniaURIStringUtils {
    
    /**
     * 保存请求处理状态的请求属性键
     */
    private static final String HALT_REQUEST_FLAG = "HALT_REQUEST_FLAG";
    
    
    /**
     * Returns what setExecutedFlag stored under the shared attribute key, or null if nothing was
     * set on this request.
     */
    public static Object getChainStatus(HttpServletRequest request){
        return request.getAttribute(HALT_REQUEST_FLAG);
    }
    
    /**
     * 设置标志位到请求属性中
     *
     * @param request 当前的HTTP请求
     * @param value 标志值
     */
    public static void setExecutedFlag(HttpServletRequest request,int value) {
        // The int is boxed, so getChainStatus hands back an Integer.
        request.setAttribute(HALT_REQUEST_FLAG, value);
    }
    
    /**
     * URL解码、去除上下文路径后，去除多余的//和结尾/
     * @return java.lang.String uri
     */
    public static String uriProcessor(HttpServletRequest request) throws IOException {
        // Trace: "/ctx//a%20b/" with context "/ctx" decodes to "/ctx//a b/", loses the first
        // "/ctx" to give "//a b/", collapses to "/a b/" and ends as "/a b".
        String uri = request.getRequestURI();
        uri = urlDecode(uri);
        final String contextPath = request.getContextPath();
        if(!StringUtils.isEmpty(contextPath)){
            uri = uri.replaceFirst(contextPath,"");
        }
        return removeEndSlash(removeDuplicateSlash(uri));
    }
    
    /**
     * 移除多余的//
     */
    public static String removeDuplicateSlash(String uri) {
        // Any run of slashes becomes one, so "///x//y" turns into "/x/y".
        if(uri.contains("//")){
            return uri.replaceAll("/+", "/");
        }
        return uri;
    }
    
    /**
     * 去除uri结尾/
     */
    public static String removeEndSlash(String uri) {
        // The length check keeps the root path "/" unchanged.
        if (uri.endsWith("/") && uri.length()>1) {
            return uri.substring(0, uri.length() - 1);
        }
        return uri;
    }
    
    /**
     * For example "a+b%20c" decodes to "a+b c"; a malformed percent escape makes URLDecoder throw
     * IllegalArgumentException.
     */
    public static String urlDecode(String uri) throws IOException {
       // A literal plus stays a plus in a path; only form values encode spaces as plus.
       return URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
    }
    
    /**
     * 如果str中包含list中的任何一个字符串，则返回true
     */
    public static boolean ListContainsStr(List<String> list, String str) {
        // An empty list yields false; the first keyword found ends the scan.
        for (String keyword : list) {
            if (str.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 如果str以list中的任何一个字符串开头，则返回true
     */
    public static boolean ListStartWithStr(List<String> list, String str) {
        for (String keyword : list) {
            if (str.startsWith(keyword)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * str是否是list中的任何一个字符串
     */
    public static boolean ListHaveStr(List<String> list, String str) {
        for (String keyword : list) {
            if (str.equals(keyword)) {
                return true;
            }
        }
        return false;
    }
    
}
