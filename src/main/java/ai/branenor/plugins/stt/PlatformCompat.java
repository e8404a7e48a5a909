/*
 * Thin static wrappers around platform calls: they build Typeface custom fallbacks and font
 * families, build and fill WindowInsets, and start the two foreground services with the microphone
 * service type. Each method makes exactly one platform call with its arguments, and the factory
 * methods return the new builder unchanged.
 */
package ai.branenor.plugins.stt;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.view.WindowInsets;

public abstract class PlatformCompat {
    /**
     * Fallback families are added to the builder in call order; the family passed to
     * createCustomFallbackBuilder stays the primary one.
     */
    public static void addCustomFallback(Typeface.CustomFallbackBuilder builder, FontFamily family) {
        builder.addCustomFallback(family);
    }

    public static Typeface.CustomFallbackBuilder createCustomFallbackBuilder(FontFamily family) {
        return new Typeface.CustomFallbackBuilder(family);
    }

    public static FontFamily.Builder createFontFamilyBuilder(Font font) {
        return new FontFamily.Builder(font);
    }

    public static void noOp() {
    }

    public static void noOpSecond() {
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder copyInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    /**
     * 4712 is the notification id given to startForeground and differs from the 4711 used for the
     * STT service; FOREGROUND_SERVICE_TYPE_MICROPHONE declares microphone use for this service.
     */
    public static void startNativeForeground(NativeVadService service, Notification notification) {
        service.startForeground(4712, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    public static void startSttForeground(SttForegroundService service, Notification notification) {
        service.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    /**
     * Sets the system font family to fall back on after the custom families.
     */
    public static void applySystemFallback(Typeface.CustomFallbackBuilder builder, String familyName) {
        builder.setSystemFallback(familyName);
    }

    /**
     * Each apply method sets one inset type on the builder; nothing takes effect until the caller
     * builds the WindowInsets.
     */
    public static void applyMandatoryGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    public static void applySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void applyTappableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }

    public static void applySystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void applyStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
