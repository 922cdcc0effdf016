package com.sollario.qjetty.webapp;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a REST request's path: the servlet path names the service, the path info its resource.
 */
public class PathMatcher {

    /** True for the service itself, with no path info or just "/": the list. */
    public static boolean isExactServletPath(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        return pathInfo == null || pathInfo.equals("/");
    }

    /** The path info without its leading "/", slashes inside kept: "chunk/a_1_2/merge". */
    public static String getResourcefromPath(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        if (pathInfo == null || !pathInfo.startsWith("/")) {
            return null;
        }
        return pathInfo.substring(1);
    }

    /** True when the servlet path is the given path, with or without a trailing "/". */
    public static boolean servletPathMatch(String servletPath, String path) {
        return trimSlash(servletPath).equals(trimSlash(path));
    }

    /** True when the servlet path is the prefix or lies under it: "/public/info" is under "/public/". */
    public static boolean servletPathStartsWith(String servletPath, String prefix) {
        String base = trimSlash(prefix);
        return servletPath.equals(base) || servletPath.startsWith(base + "/");
    }

    private static String trimSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
