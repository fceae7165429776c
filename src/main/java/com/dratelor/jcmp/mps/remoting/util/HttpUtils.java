/*
 * Sends one JSON POST over HttpURLConnection and returns the response body decoded as UTF-8. Any
 * status other than 200, and any exception, yields null, so a refusal, a timeout and an
 * unreachable host all look the same to the caller; the connection is disconnected in every case.
 */
package com.dratelor.jcmp.mps.remoting.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : HTTP请求工具
 */
public class HttpUtils {
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * Used as both the connect timeout and the read timeout, so one call can wait about 5 s for
     * each.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * 以JSON提交请求并返回响应内容，请求失败时返回null
     */
    public static String doPost(String url, String jsonBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The whole body is written and its stream closed before getResponseCode reads the
            // server's status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts as success; a 201 or 204 also returns null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.warn("doPost {} response code {}", url, connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1, then decodes all bytes at once
                // so a multi-byte character split across chunks stays whole.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    result.write(buffer, 0, n);
                }
                return new String(result.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Logged only at debug level and without the stack trace.
            log.debug("doPost {} failed: {}", url, e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
