package com.branenor.plugins.appupdater;

import java.net.MalformedURLException;
import java.net.URL;

/** URL validation for download URLs, including HTTPS enforcement for release builds. */
public final class UrlValidation {
    private UrlValidation() {}

    /**
     * Validates that {@code urlString} is a well-formed URL with a non-empty host.
     * When {@code requireHttps} is true, rejects any non-HTTPS scheme (prevents plaintext downloads
     * in release builds).
     *
     * @return {@code null} if valid, or an error message describing the issue
     */
    public static String validateForDownload(String urlString, boolean requireHttps) {
        if (urlString == null || urlString.isEmpty()) return "URL is required and must not be null or empty";
        if (requireHttps && !urlString.startsWith("https://")) return "HTTPS is required in release builds";
        try {
            URL url = new URL(urlString);
            if (url.getHost() == null || url.getHost().isEmpty()) return "URL must have a valid host";
            return null;
        } catch (MalformedURLException e) {
            return "Invalid URL format: " + e.getMessage();
        }
    }
}
