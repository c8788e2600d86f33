/*
 * Answers two fixed version urls with a success JSON body that carries
 * SecurityPatchVersion.VERSION and then flags the request to halt; requests to any other url leave
 * this rule without any change to the response or request.
 */
package com.jaltenia.security.patch.filter.logic;

import com.jaltenia.common.AccessResult;
import com.jaltenia.security.patch.SecurityPatchVersion;
import com.jaltenia.security.patch.common.util.JalteniaURIStringUtils;
import com.jaltenia.security.patch.common.util.SecurityResponseHelper;
import com.jaltenia.security.patch.qvd.IQvdFilterLogic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取该版本的安全补丁版本信息接口
 */
public class SecurityPatchVersionLogic implements IQvdFilterLogic {
    private static final Logger logger = LoggerFactory.getLogger(SecurityPatchVersionLogic.class);
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final List<String> VERSION_URLS = new ArrayList<>();

    static {
        // Both the bare path and the /api-prefixed path answer.
        VERSION_URLS.add("/security-patch/version");
        VERSION_URLS.add("/api/security-patch/version");
    }

    @Override
    public void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // The url comes from the same uriProcessor helper the other rules use, so the list entries
        // are compared against its output.
        String url = JalteniaURIStringUtils.uriProcessor(request);
        if (JalteniaURIStringUtils.ListHaveStr(VERSION_URLS, url)) {
            // Unlisted urls get neither body nor flag, and filterChain is never called by this
            // rule.
            SecurityResponseHelper.writeSuccessJson(response, AccessResult.newSuccessMessage(SecurityPatchVersion.VERSION));
            // Marks the request with HALT_REQUEST_FLAG rather than the executed flag the other
            // rules set.
            request.setAttribute("HALT_REQUEST_FLAG", "true");
        }
    }
}
