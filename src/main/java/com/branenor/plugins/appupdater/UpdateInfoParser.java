package com.branenor.plugins.appupdater;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict, side-effect-free parsing of the update-info contract. */
public final class UpdateInfoParser {
    private UpdateInfoParser() {}

    /** Result of parsing an update-info JSON payload. */
    public static final class ParsedUpdateInfo {
        public final String availableVersion;
        public final String downloadUrl;
        public final String sha256;
        public final boolean updateAvailable;

        public ParsedUpdateInfo(String availableVersion, String downloadUrl, String sha256, boolean updateAvailable) {
            this.availableVersion = availableVersion;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.updateAvailable = updateAvailable;
        }
    }

    /**
     * Parses {@code infoJson} and returns structured data.
     *
     * @param infoJson          JSON string with latest_version or version, download_url or url, sha256 and
     *                          optionally update_available
     * @param currentVersionName installed app's versionName for fallback comparison
     * @return parsed result; never null on success
     * @throws JSONException if the payload is empty, malformed or has an invalid version
     */
    public static ParsedUpdateInfo parse(String infoJson, String currentVersionName) throws JSONException {
        if (infoJson == null || infoJson.isEmpty()) throw new JSONException("empty update-info payload");
        JSONObject data = new JSONObject(infoJson);
        String latestVersion = data.optString("latest_version", data.optString("version", ""));
        if (!latestVersion.matches("[0-9]+(?:\\.[0-9]+)*")) {
            throw new JSONException("update manifest is missing a valid version");
        }
        String downloadUrl = data.optString("download_url", data.optString("url", ""));
        String digest = data.optString("sha256", "");
        boolean update = data.has("update_available")
                ? data.optBoolean("update_available", false)
                : VersionCompare.isNewer(currentVersionName, latestVersion);
        return new ParsedUpdateInfo(latestVersion, downloadUrl, digest, update);
    }
}
