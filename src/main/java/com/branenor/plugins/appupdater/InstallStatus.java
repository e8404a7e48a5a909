/*
 * Maps an integer PackageInstaller status to two yes/no checks (installed, or waiting for the user
 * to confirm) and to a message for the user. The message is a fixed sentence chosen by status. Any
 * vendor detail is added after it in parentheses.
 */
package com.branenor.plugins.appupdater;

import android.content.pm.PackageInstaller;

/** Pure mapping from PackageInstaller statuses to stable plugin contracts. */
public final class InstallStatus {
    private InstallStatus() {}

    public static boolean isSuccess(int status) {
        return status == PackageInstaller.STATUS_SUCCESS;
    }

    public static boolean needsUserAction(int status) {
        return status == PackageInstaller.STATUS_PENDING_USER_ACTION;
    }

    /**
     * For example, STATUS_FAILURE_STORAGE with a vendor message of "  no space  " returns the
     * storage sentence followed by " (no space)". The same status with a null vendor message
     * returns the storage sentence alone.
     */
    public static String message(int status, String vendorMessage) {
        String base;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                base = "Update installed. Reopen Branenor to use the new version.";
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                base = "Waiting for you to confirm the install in Android.";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                base = "Android blocked the install. Allow installs from Branenor in Settings > Install unknown apps, then retry.";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                base = "Installation was canceled. Tap Download & Install to retry.";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                base = "The downloaded update is not a valid package. Retry the download.";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                base = "The installed Branenor app conflicts with this update. It was signed with a different key, so uninstall the current app and install the downloaded APK manually.";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                base = "Not enough storage to install the update. Free some space and retry.";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                base = "This build is not compatible with your device.";
                break;
            case PackageInstaller.STATUS_FAILURE_TIMEOUT:
                base = "Android timed out installing the update. Retry.";
                break;
            // Any status not listed above falls back to this generic sentence, including codes
            // that have no case of their own here.
            default:
                base = "Android could not install the update.";
                break;
        }
        // Null and whitespace-only vendor messages both reduce to an empty detail, so no empty
        // "()" is ever appended.
        String detail = vendorMessage == null ? "" : vendorMessage.trim();
        return detail.isEmpty() ? base : base + " (" + detail + ")";
    }
}
