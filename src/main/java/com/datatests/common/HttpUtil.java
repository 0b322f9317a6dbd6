/*
 * A small blocking HTTP client over HttpURLConnection, in which every public call gets its
 * connection from openConnection, which applies the method, one timeout for both connecting and
 * reading, and the caller's headers. Calls that want a body go through executeHttpRequest, which
 * fills an HttpResult, redirect lookups walk Location headers by hand in followRedirects, and size
 * lookups read only the content length. Failures never escape: they are logged and become
 * has_exception, an empty string or 0. Each connection is disconnected before its method returns,
 * so nothing is kept between calls.
 */
package com.datatests.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final int MAX_REDIRECTS = 10;

    /**
     * Outcome of one request, where the defaults stand for whatever was not reached; for example,
     * reply_code stays 0 when the connection failed before any response.
     */
    public static class HttpResult {
        public boolean has_exception = false;
        public int reply_code = 0;
        public String reply = "";
    }

    public static HttpResult executeHttpGet(String url, Map<String, String> headers, int timeout_ms) {
        return executeHttpRequest(url, "GET", null, headers, timeout_ms);
    }

    public static HttpResult executeHttpPost(String url, String body, Map<String, String> headers, int timeout_ms) {
        return executeHttpRequest(url, "POST", body, headers, timeout_ms);
    }

    /**
     * The target of the first redirect, or "" when the reply is no redirect.
     */
    public static String executeHttpRequestRedirectUrl(String url, String method, Map<String, String> headers, int timeout_ms) {
        // A count of one makes followRedirects stop after the first hop, even when that target
        // redirects again.
        return followRedirects(url, method, headers, timeout_ms, 1);
    }

    /**
     * The last URL of the redirect chain, or "" when the reply is no redirect.
     */
    public static String executeHttpRequestLastRedirectUrl(String url, String method, Map<String, String> headers, int timeout_ms) {
        return followRedirects(url, method, headers, timeout_ms, MAX_REDIRECTS);
    }

    /**
     * The content length in bytes from a HEAD request, 0 when unknown.
     */
    public static long executeHttpGetFileLength(String url, Map<String, String> headers, int timeout_ms) {
        return executeHttpGetFileLength(url, "HEAD", headers, timeout_ms);
    }

    public static long executeHttpGetFileLength(String url, String method, Map<String, String> headers, int timeout_ms) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, method, headers, timeout_ms);
            // getContentLengthLong gives -1 when the length is not known, and Math.max turns that
            // into 0, so a 0 result means unknown, empty or failed alike.
            return Math.max(conn.getContentLengthLong(), 0);
        } catch (Exception e) {
            Logger.w(TAG, "executeHttpGetFileLength failed. url:" + url + " msg:" + e);
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpResult executeHttpRequest(String url, String method, String body, Map<String, String> headers, int timeout_ms) {
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, method, headers, timeout_ms);
            // A null body, as for GET, sends nothing; otherwise the output stream is closed before
            // getResponseCode, so the whole body is written first.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            result.reply_code = conn.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which can be null when
            // the server sent none; reply then stays empty.
            InputStream is = result.reply_code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is != null) {
                result.reply = readAll(is);
            }
        } catch (Exception e) {
            Logger.w(TAG, method + " failed. url:" + url + " msg:" + e);
            // reply_code may already hold the status when the failure came while the body was
            // being read.
            result.has_exception = true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private static String followRedirects(String url, String method, Map<String, String> headers, int timeout_ms, int max_count) {
        String redirect_url = "";
        String current_url = url;
        try {
            for (int i = 0; i < max_count; i++) {
                HttpURLConnection conn = openConnection(current_url, method, headers, timeout_ms);
                // Automatic following is switched off so that each 3xx reaches this loop, and it
                // is set before getResponseCode, which is what sends the request.
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                // Any code outside 3xx, or a 3xx without Location, ends the chain with the last
                // target found so far.
                if (code < 300 || code >= 400 || location == null) {
                    break;
                }
                current_url = new URL(new URL(current_url), location).toString();
                redirect_url = current_url;
            }
        } catch (Exception e) {
            // An error in the middle of the chain still returns the last target reached before it.
            Logger.w(TAG, "follow redirects failed. url:" + current_url + " msg:" + e);
        }
        return redirect_url;
    }

    private static HttpURLConnection openConnection(String url, String method, Map<String, String> headers, int timeout_ms) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout_ms);
        conn.setReadTimeout(timeout_ms);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    /**
     * The whole body is buffered before it is decoded as UTF-8, so a multi-byte character split
     * across two reads stays intact; the stream is closed here.
     */
    private static String readAll(InputStream is) throws Exception {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
