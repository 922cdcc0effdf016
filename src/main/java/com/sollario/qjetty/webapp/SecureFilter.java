/*
 * Gates every request behind a bearer access token, except for the token endpoint, paths under
 * /public/ and requests whose local and remote addresses match. doFilter sends the token endpoint
 * to doOAuth2. That method issues a token pair after an admin password check, or swaps in a new
 * access token when a refresh token matches. The pair lives in static fields, is saved to two
 * app-private files, and is reloaded from them whenever either field is null. init must run first,
 * because it supplies the content resolver for password checks and the Android context for the
 * token files.
 */
package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.sollario.qjetty.apputils.ConstantData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureFilter implements Filter {

    private static final boolean DEBUG = false;

    /* OAuth 2.0 compatible definition. */
    public static String authAccessToken;
    /**
     * Both token fields are static, so every instance of the filter shares one pair. Each stays
     * null until it is loaded from file or issued, and a null in either field makes the callers
     * reload or regenerate the pair.
     */
    public static String authRefreshToken;

    /* Android context */
    Context mAndroidContext;

    /**
     * These names are resolved inside the app's private files directory through openFileInput and
     * openFileOutput.
     */
    private static final String accessTokenFileName = "access_token";
    private static final String refreshTokenFileName = "refresh_token";

    private static final String TAG = "SecureFilter";

    private ContentResolver mResolver;

    SecureRandom mRandom = new SecureRandom();

    /**
     * Only the write side of this lock is taken in this class, so token loads, checks, issues and
     * rotations run one at a time through this instance.
     */
    private ReadWriteLock mTokenWriteLock = new ReentrantReadWriteLock();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Both attributes come from the servlet context. The resolver is passed to the admin
        // password check, and the context opens the token files.
        mResolver = (ContentResolver) filterConfig.getServletContext().getAttribute(ConstantData.CONTENT_RESOLVER_ATTRIBUTE);
        mAndroidContext = (Context) filterConfig.getServletContext().getAttribute(ConstantData.ANDROID_CONTEXT_ATTRIBUTE);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        boolean doFilter = false;

        /* Requests from the local host pass without authentication. */
        String servletPath = request.getServletPath();
        // The token endpoint is checked first, so a remote client with no Authorization header can
        // still reach it to get a token.
        if (servletPath != null && PathMatcher.servletPathMatch(servletPath, "/oauth2/token")) {
            doOAuth2(request, response);
        } else if (servletPath != null && PathMatcher.servletPathStartsWith(servletPath, "/public/")) {
            doFilter = true;
        } else if (request.getLocalAddr().equals(request.getRemoteAddr())) {
            doFilter = true;
        } else {
            mTokenWriteLock.writeLock().lock();
            try {
                /* Load the saved token pair if none is in memory. */
                if (authAccessToken == null || authRefreshToken == null) {
                    // If a token file is missing, its slot comes back null. A null access token
                    // then fails the check below and the request gets an unauthorized response.
                    String[] tokenPair = getTokenPair();
                    authAccessToken = tokenPair[0];
                    authRefreshToken = tokenPair[1];
                }

                String bearer = request.getHeader("Authorization");

                // The match is exact and case-sensitive. For example, with the access token "abc",
                // the header "Bearer abc" passes, while "bearer abc", "Bearer abc " or a missing
                // header are rejected.
                if (bearer != null && authAccessToken != null && bearer.startsWith("Bearer ")) {
                    String headerToken = "Bearer " + authAccessToken;
                    if (bearer.equals(headerToken)) {
                        doFilter = true;
                    } else {
                        QResponse.responseUnAuthorized(request, response);
                    }
                } else {
                    QResponse.responseUnAuthorized(request, response);
                }
            } finally {
                mTokenWriteLock.writeLock().unlock();
            }
        }

        // The chain continues only for allowed requests. Token endpoint calls and rejected
        // requests end here, with their response already written.
        if (doFilter) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {

    }

    private String genSecureToken() {
        // Draws a nonnegative 130-bit random number and prints it in base 32 using the digits 0-9
        // and a-v. Since 130/5 = 26, the result is at most 26 characters, and shorter when leading
        // bits are zero.
        return new BigInteger(130, mRandom).toString(32);
    }

    private void doOAuth2(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Any method other than POST, GET included, gets a 405 and no token.
        if (!"POST".equals(request.getMethod())) {
            QResponse.responseDetail(response, 405,
                    "Only support POST method for authentication request.");
        } else {
            StringBuffer stringBuffer = QUtils.buildStringBufferFromRequest(request);
            // A null body is treated as a server error rather than a bad request.
            if (stringBuffer == null) {
                QResponse.responseServerError(response);
                return;
            }

            try {
                JSONObject jobj = new JSONObject(stringBuffer.toString());
                // org.json's getString throws JSONException for a missing key, so an absent
                // grant_type, username, password or refresh_token ends in the catch below.
                String grant = jobj.getString("grant_type");

                if (grant == null) {
                    QResponse.responseBadRequest(response,
                            "Invalid_request; grant_type is necessary to get a token.");
                } else if (grant.equals("password")) {
                    String user = jobj.getString("username");
                    String password = jobj.getString("password");
                    // Only the user name "admin" is accepted, and its password is checked against
                    // the resolver.
                    if (user.equals("admin") &&
                            QUtils.verifyAdminPassword(password, mResolver)) {
                        mTokenWriteLock.writeLock().lock();
                        try {
                            // An existing pair is reused, so a second successful password login
                            // returns the same tokens instead of new ones.
                            if (authAccessToken == null || authRefreshToken == null) {
                                authAccessToken = genSecureToken();
                                authRefreshToken = genSecureToken();
                                storeTokenPair(authAccessToken, authRefreshToken);
                            }
                            responseToken(response);
                        } finally {
                            mTokenWriteLock.writeLock().unlock();
                        }
                    } else {
                        QResponse.responseBadRequest(response,
                                "Invalid_client, make sure username and password is correct.");
                    }
                } else if (grant.equals("refresh_token")) {
                    String refreshToken = jobj.getString("refresh_token");
                    mTokenWriteLock.writeLock().lock();
                    try {
                        /* Load the saved token pair if none is in memory, as for other remote requests. */
                        if (authAccessToken == null || authRefreshToken == null) {
                            // The saved pair is loaded first, so a refresh still works after the
                            // in-memory fields were lost, as long as the files survive.
                            String[] tokenPair = getTokenPair();
                            authAccessToken = tokenPair[0];
                            authRefreshToken = tokenPair[1];
                        }
                    } finally {
                        mTokenWriteLock.writeLock().unlock();
                    }
                    // On a match, only the access token is replaced and the refresh token is kept.
                    // For example, refresh "r1" with access "a1" becomes "a2" with "r1", and both
                    // are written back to the files.
                    if (refreshToken != null && refreshToken.equals(authRefreshToken)) {
                        mTokenWriteLock.writeLock().lock();
                        try {
                            authAccessToken = genSecureToken();
                            storeTokenPair(authAccessToken, authRefreshToken);
                            responseToken(response);
                        } finally {
                            mTokenWriteLock.writeLock().unlock();
                        }
                    } else {
                        QResponse.responseBadRequest(response,
                                "Invalid_client, make sure refresh_token is correct.");
                    }
                } else {
                    QResponse.responseBadRequest(response,
                            "Unsupported grant_type.");
                }
            } catch (JSONException e) {
                // The raw body and the parser's message are passed on to build the error response.
                QResponse.invalidJsonFormat(response, stringBuffer.toString(), e.getMessage());
            }
        }
    }

    /**
     * Index 0 holds the access token and index 1 the refresh token. Either may be null when its
     * file is missing or unreadable.
     */
    private String[] getTokenPair() {
        return new String[]{
                retriveTokenFromFile(accessTokenFileName),
                retriveTokenFromFile(refreshTokenFileName)
        };
    }

    private String retriveTokenFromFile(final String fileName) {
        FileInputStream fileInputStream;
        int c;
        String storedToken = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Reads byte by byte and casts each byte to a char. The tokens written here are ASCII
            // base-32 text, so each byte becomes one character.
            fileInputStream = mAndroidContext.openFileInput(fileName);
            while ((c = fileInputStream.read()) != -1) {
                stringBuilder.append((char) c);
            }
            fileInputStream.close();
            storedToken = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            /* Do nothing, return null. */
        } catch (IOException e) {
            // storedToken is set only after a full read, so a read error returns null and the pair
            // is treated as missing.
            e.printStackTrace();
            Log.e(TAG, "getTokenPair exception: " + e);
        }
        return storedToken;
    }

    private void storeTokenPair(String accessToken, String refreshToken) {
        storeTokenToFile(accessTokenFileName, accessToken);
        storeTokenToFile(refreshTokenFileName, refreshToken);
    }

    private void storeTokenToFile(final String fileName, String token) {
        FileOutputStream fileOutputStream;
        // A null token is skipped, which leaves any earlier file for that name in place.
        if (token != null) {
            try {
                // MODE_PRIVATE replaces the file's contents, so each store overwrites the previous
                // token.
                fileOutputStream = mAndroidContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                fileOutputStream.write(token.getBytes());
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "store accessToken exception:" + e);
            }
        }
    }

    private void responseToken(HttpServletResponse response) throws IOException {
        // Writes the current static pair, so callers hold the write lock to keep the two tokens
        // consistent with each other.
        response.setContentType("application/json;charset=UTF-8");
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("access_token", authAccessToken);
            jsonObj.put("refresh_token", authRefreshToken);
            jsonObj.put("token_type", "Bearer");
        } catch (JSONException e) {
            Log.e(TAG, "Error to put json: " + e);
            e.printStackTrace();
        }
        // The body is one JSON line holding access_token, refresh_token and token_type "Bearer".
        PrintWriter pw = response.getWriter();
        pw.println(jsonObj.toString());
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
