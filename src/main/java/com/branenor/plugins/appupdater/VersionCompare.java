package com.branenor.plugins.appupdater;

/** Decimal-version comparison for update fallback; non-numeric extras fail closed to "not newer". */
public final class VersionCompare {
    private VersionCompare() {}

    /** Fallback comparison when the update info does not provide {@code update_available}. */
    public static boolean isNewer(String current, String latest) {
        if (current == null || latest == null) return false;
        try {
            String[] currentParts = current.split("\\.");
            String[] latestParts = latest.split("\\.");
            int length = Math.max(currentParts.length, latestParts.length);
            for (int i = 0; i < length; i++) {
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                if (latestPart > currentPart) return true;
                if (latestPart < currentPart) return false;
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
