/*
 * Screens request bodies by content type before they reach later filters and servlets. doFilter
 * checks only requests that declare a positive body length. Those with no content type, or one
 * containing application/json or multipart/form-data, go on down the chain; any other type gets
 * the QResponse invalid content type reply and is not forwarded.
 */
package com.sollario.qjetty.webapp;

import com.sollario.qjetty.apputils.ConstantData;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that rejects requests whose body has a content type other than JSON or multipart form data.
 */
public class JsonFilter implements Filter {
    private static final String TAG = "JsonFilter";
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * The content type is set before getWriter, because the charset has to be in place before the
     * writer is created for the UTF-8 encoding to take effect.
     */
    private void responseStatus(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                  int status, String detail) throws IOException {
        httpResponse.setContentType(ConstantData.CONTENT_TYPE_JSON_UTF8);
        httpResponse.setStatus(status);
        PrintWriter writer = httpResponse.getWriter();
        writer.println(detail);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // getContentLength is -1 when the length is unknown, so such bodies skip the type check
        // just like empty ones.
        if (httpRequest.getContentLength() > 0) {
            String contentType = httpRequest.getContentType();
            // Because of the word boundaries, "application/json;charset=UTF-8" matches but
            // "application/jsonp" does not; find looks anywhere in the header.
            Pattern pattern = Pattern.compile("(.*)\\bapplication/json\\b(.*)");
            Pattern multiPartPattern = Pattern.compile("(.*)\\bmultipart/form-data\\b(.*)");
            if (contentType == null || (pattern.matcher(contentType).find() ||
                                        multiPartPattern.matcher(contentType).find())) {
                chain.doFilter(request, response);
            } else {
                QResponse.invalidContentType(httpResponse);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }
}
