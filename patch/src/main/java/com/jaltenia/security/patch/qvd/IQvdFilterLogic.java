/*
 * Contract for servlet filter logic. doQvdLogic gets the request, the response and the
 * FilterChain, so the implementation decides whether the chain continues.
 */
package com.jaltenia.security.patch.qvd;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IQvdFilterLogic {

    void doQvdLogic(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException;
}
