/*
 * Declares the app's main activity, inheriting all behavior from Capacitor's BridgeActivity.
 */
package ai.branenor.mobile;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
