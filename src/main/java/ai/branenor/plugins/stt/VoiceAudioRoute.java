/*
 * Routes voice-communication audio to the preferred input device while listening runs, and
 * restores the previous audio setup afterwards. start() requires normal mode, takes transient
 * audio focus, switches to MODE_IN_COMMUNICATION and registers callbacks. From API 31 a
 * communication device is chosen by routePriority; below that the headset profile proxy and SCO
 * broadcasts decide between Bluetooth and local audio. Every callback ends in refresh(), which
 * records the chosen device in VoiceRouteState through select() and confirm() and arms a 10 second
 * timeout. If confirm() never cancels it, the timeout fails the route. Failures go through fail(),
 * which calls close() and then reports the message to onError.
 */
package ai.branenor.plugins.stt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function1;

import java.util.Iterator;
import java.util.Objects;

public final class VoiceAudioRoute {
    public static final Companion Companion = new Companion();
    // Pseudo device ids for the routes used before the communication device API.
    private static final int LEGACY_BLUETOOTH = -1;
    private static final int LEGACY_LOCAL = -2;
    private final AudioManager audio;
    private AudioManager.OnCommunicationDeviceChangedListener communicationListener;
    private final Context context;
    private boolean deviceCallbackRegistered;
    private final AudioDeviceCallback devices;
    private final Function1 onError;
    private final AudioFocusRequest focus;
    /**
     * Set from the headset profile proxy and from connection broadcasts; used only below API 31.
     */
    private boolean headsetConnected;
    private final Handler handler;
    private BluetoothHeadset profile;
    /**
     * Stays false while a profile proxy request is pending, which keeps the legacy branch of
     * refresh() idle.
     */
    private boolean profileReady;
    /**
     * previousMode, previousDevice and previousSpeaker are captured in start() before anything
     * changes, and close() restores them.
     */
    private int previousMode;
    private AudioDeviceInfo previousDevice;
    private boolean previousSpeaker;
    private final BroadcastReceiver receiver;
    private boolean receiverRegistered;
    /**
     * Id last passed to setCommunicationDevice; it stays null until refresh() first selects a
     * device on API 31 or later.
     */
    private Integer selectedDevice;
    private final VoiceRouteState state;
    private final Runnable timeout;
    /**
     * True from startBluetoothSco() until SCO is stopped, so stopBluetoothSco() is only called
     * after a start.
     */
    private boolean scoRequested;
    private boolean scoConnected;
    /**
     * Every callback, refresh() and fail() return at once while this is false, so events that
     * arrive late after close() are ignored.
     */
    private boolean active;

    public static final class Companion {
        private Companion() {
        }

        // Lower values are preferred routes.
        public final int routePriority(int n) {
            // Ranks: SCO and BLE headset 0, hearing aid 1, wired and USB headsets 2, USB device
            // and wired headphones 3, speaker 4, earpiece 5, anything else 6. Example: with a
            // wired headset (2) and the speaker (4) available, the headset is chosen.
            if(n == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || n == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                return 0;
            }
            if(n == AudioDeviceInfo.TYPE_HEARING_AID) {
                return 1;
            }
            if(n == AudioDeviceInfo.TYPE_USB_DEVICE) {
                return 3;
            }
            if(n == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return 2;
            }
            switch(n) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET: {
                    return 2;
                }
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: {
                    return 4;
                }
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: {
                    return 5;
                }
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: {
                    return 3;
                }
            }
            return 6;
        }
    }

    /**
     * Only builds the helpers; nothing is registered and focus is not requested until start().
     */
    public VoiceAudioRoute(Context context, Function1 onError) {
        this.context = context;
        this.onError = onError;
        state = new VoiceRouteState();
        audio = context.getSystemService(AudioManager.class);
        // The focus listener, device callback and timeout all run on the main thread through this
        // handler.
        handler = new Handler(Looper.getMainLooper());
        timeout = () -> VoiceAudioRoute.onTimeout(this);
        // Transient focus for voice communication; any later change other than a regained gain
        // ends listening through onFocusChange.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(focusChange -> VoiceAudioRoute.onFocusChange(this, focusChange), handler).build();
        // Any device added or removed leads to a full re-evaluation of the route.
        devices = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                refresh();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                refresh();
            }
        };
        // Registered only below API 31, in start().
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(!active) {
                    return;
                }
                String action = intent == null ? null : intent.getAction();
                if(action != null) {
                    switch(action) {
                        case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
                            // A missing extra reads as -1, which counts as disconnected.
                            headsetConnected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED;
                            break;
                        }
                        case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: {
                            boolean connected = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                            scoConnected = connected;
                            // SCO came up after this route asked for it: audio is sent over SCO
                            // and the Bluetooth pseudo device is confirmed. The break only leaves
                            // the switch, so refresh() still runs below.
                            if(scoRequested && connected) {
                                audio.setBluetoothScoOn(true);
                                confirm(LEGACY_BLUETOOTH);
                                break;
                            }
                            // SCO dropped while requested: the state goes back to not ready, and
                            // clearing scoRequested lets the next refresh() start SCO again.
                            if(scoRequested && intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                                getState().close();
                                scoRequested = false;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                refresh();
            }
        };
    }

    /**
     * Runs 10 seconds after the last armTimeout() unless confirm() removed it first.
     */
    private static final void onTimeout(VoiceAudioRoute route) {
        route.fail("Bluetooth/audio route did not become ready");
    }

    private final void armTimeout() {
        // Removing first keeps at most one pending timeout, so each new selection restarts the 10
        // second window.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 10000L);
    }

    private static final void onFocusChange(VoiceAudioRoute route, int n) {
        // Loss, transient loss and ducking all end listening; an event reporting full gain does
        // not.
        if(route.active && n != AudioManager.AUDIOFOCUS_GAIN) {
            route.fail("Voice listening stopped because another app took audio focus");
        }
    }

    /**
     * Marks device n as the ready route and cancels the pending timeout.
     */
    private final void confirm(int n) {
        state.confirm(n);
        handler.removeCallbacks(timeout);
    }

    private final void fail(String s) {
        // Returns while inactive, so an error is reported at most once per start(). close() runs
        // before onError, so the route is already inactive when the handler runs.
        if(!active) {
            return;
        }
        close();
        onError.invoke(s);
    }

    private final void refresh() {
        if(!active) {
            return;
        }
        try {
            // If another app changed the audio mode, the route fails at once instead of being
            // re-selected.
            if(audio.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                throw new IllegalStateException("Voice audio was interrupted by another application");
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // First available device with the best route priority.
                AudioDeviceInfo target = null;
                Iterator<AudioDeviceInfo> iterator = audio.getAvailableCommunicationDevices().iterator();
                if(iterator.hasNext()) {
                    target = iterator.next();
                    int bestPriority = Companion.routePriority(target.getType());
                    while(iterator.hasNext()) {
                        AudioDeviceInfo candidate = iterator.next();
                        int priority = Companion.routePriority(candidate.getType());
                        // Strict comparison keeps the earlier device when priorities are equal.
                        if(bestPriority > priority) {
                            target = candidate;
                            bestPriority = priority;
                        }
                    }
                }
                if(target == null) {
                    throw new IllegalStateException("No communication audio device is available");
                }
                Integer selected = selectedDevice;
                // The device is selected again when nothing was chosen yet, the best device
                // changed, or the state no longer holds this device.
                if(selected == null || selected.intValue() != target.getId() || (state.getSnapshot().getDevice() == null || target.getId() != state.getSnapshot().getDevice())) {
                    selectedDevice = target.getId();
                    state.select(target.getId());
                    // The timeout is armed before the platform call, so a selection that is
                    // accepted but never takes effect still fails after 10 seconds.
                    armTimeout();
                    if(!audio.setCommunicationDevice(target)) {
                        throw new IllegalStateException("Could not select the headset audio route");
                    }
                }
                AudioDeviceInfo current = audio.getCommunicationDevice();
                // If the platform already reports the target, it is confirmed now; otherwise
                // confirmation waits for the communication device listener to call refresh()
                // again.
                if(current != null && current.getId() == target.getId()) {
                    confirm(target.getId());
                    return;
                }
                // The state is ready, but the platform reports another device: the state is reset
                // and refresh() runs again to select and confirm the target anew.
                if(state.getSnapshot().getReady()) {
                    state.close();
                    refresh();
                    return;
                }
            }
            else if(profileReady) {
                // Bluetooth counts as present if the headset profile reports a connection or any
                // listed device has the SCO type.
                boolean bluetooth = headsetConnected;
                if(!bluetooth) {
                    AudioDeviceInfo[] outputs = audio.getDevices(AudioManager.GET_DEVICES_ALL);
                    for(AudioDeviceInfo output : outputs) {
                        if(output.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            bluetooth = true;
                            break;
                        }
                    }
                }
                int device = bluetooth ? LEGACY_BLUETOOTH : LEGACY_LOCAL;
                Integer current = state.getSnapshot().getDevice();
                // Selection and the timeout restart only when the route kind changes, so repeated
                // refreshes on the same route do not extend the window.
                if(current == null || current.intValue() != device) {
                    state.select(device);
                    armTimeout();
                }
                if(bluetooth) {
                    if(!audio.isBluetoothScoAvailableOffCall()) {
                        throw new IllegalStateException("This device does not support headset microphone audio");
                    }
                    // SCO is started only once; its outcome arrives through the SCO state
                    // broadcast, which sets scoConnected.
                    if(!scoRequested) {
                        scoRequested = true;
                        audio.startBluetoothSco();
                    }
                    // Returning here leaves the route unconfirmed, so the timeout armed earlier
                    // still applies.
                    if(!scoConnected) {
                        return;
                    }
                    audio.setBluetoothScoOn(true);
                }
                else {
                    // On the local route SCO is torn down and its flags cleared, so switching back
                    // to Bluetooth later starts SCO again.
                    if(scoRequested) {
                        audio.stopBluetoothSco();
                    }
                    scoRequested = false;
                    scoConnected = false;
                    audio.setBluetoothScoOn(false);
                    AudioDeviceInfo[] inputs = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);
                    // Wired headset, wired headphones or USB headset.
                    boolean wired = false;
                    for(AudioDeviceInfo input : inputs) {
                        int type = input.getType();
                        if((type == AudioDeviceInfo.TYPE_WIRED_HEADSET) || (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) || (type == AudioDeviceInfo.TYPE_USB_HEADSET)) {
                            wired = true;
                            break;
                        }
                    }
                    // Example: with a wired headset plugged in the speakerphone is turned off;
                    // with no such input the speakerphone is turned on.
                    audio.setSpeakerphoneOn(!wired);
                }
                this.confirm(device);
            }
        }
        catch(Exception exception) {
            // Any exception, including those from platform calls, ends in fail(); an exception
            // without a message gets the fallback text.
            String s = exception.getMessage();
            if(s == null) {
                s = "Voice audio routing failed";
            }
            this.fail(s);
        }
    }

    /**
     * The reported device is ignored and the whole route is evaluated again.
     */
    public static final void onDeviceChanged(VoiceAudioRoute route, AudioDeviceInfo audioDeviceInfo) {
        route.refresh();
    }

    public final void close() {
        if(!active) {
            return;
        }
        // active is cleared first, so listener, receiver and refresh calls made during teardown
        // return at once.
        active = false;
        state.close();
        handler.removeCallbacks(timeout);
        if(deviceCallbackRegistered) {
            audio.unregisterAudioDeviceCallback(devices);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioManager.OnCommunicationDeviceChangedListener listener = communicationListener;
            if(listener != null) {
                audio.removeOnCommunicationDeviceChangedListener(listener);
            }
            if(selectedDevice != null) {
                AudioDeviceInfo current = audio.getCommunicationDevice();
                // The device is restored or cleared only while the platform still reports the
                // device this route selected, so a device chosen since by another app is left
                // alone.
                if(Objects.equals((current == null ? null : Integer.valueOf(current.getId())), selectedDevice)) {
                    // Go back to the previous device only while it is still available.
                    AudioDeviceInfo restore = null;
                    AudioDeviceInfo previous = previousDevice;
                    if(previous != null) {
                        for(AudioDeviceInfo available : audio.getAvailableCommunicationDevices()) {
                            if(available.getId() == previous.getId()) {
                                restore = previous;
                                break;
                            }
                        }
                    }
                    // The previous device is restored only if it is still among the available
                    // devices; otherwise the communication device is cleared.
                    if(restore != null) {
                        PlatformApiHelper.setCommunicationDevice(audio, restore);
                    }
                    else {
                        audio.clearCommunicationDevice();
                    }
                }
            }
        }
        else {
            if(receiverRegistered) {
                context.unregisterReceiver(receiver);
            }
            if(scoRequested) {
                audio.stopBluetoothSco();
            }
            scoRequested = false;
            scoConnected = false;
            audio.setBluetoothScoOn(false);
            // Puts the speakerphone back to the state saved in start().
            audio.setSpeakerphoneOn(previousSpeaker);
            BluetoothHeadset headset = profile;
            if(headset != null) {
                BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
                BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
                if(bluetoothAdapter != null) {
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                }
            }
        }
        // The mode is restored only while it is still MODE_IN_COMMUNICATION, so a mode set since
        // by someone else is kept.
        if(audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            audio.setMode(previousMode);
        }
        // Focus is abandoned last, after the audio setup has been restored.
        audio.abandonAudioFocusRequest(focus);
    }

    public final VoiceRouteState getState() {
        return state;
    }

    public final void start() {
        // A second start() without close() is rejected.
        if(active) {
            throw new IllegalStateException("Check failed.");
        }
        previousMode = audio.getMode();
        // Any mode other than normal, such as a call in progress, stops start() before focus is
        // taken or anything changes.
        if(previousMode != AudioManager.MODE_NORMAL) {
            throw new IllegalStateException("Finish the current call before starting voice listening");
        }
        previousSpeaker = audio.isSpeakerphoneOn();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            previousDevice = audio.getCommunicationDevice();
        }
        // Focus is requested before active is set, so a refusal leaves nothing to undo.
        if(audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw new IllegalStateException("Microphone audio focus is unavailable");
        }
        // active is set before the mode change and registrations, so callbacks fired by them are
        // handled.
        active = true;
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.registerAudioDeviceCallback(devices, handler);
        deviceCallbackRegistered = true;
        // From API 31 the communication device listener and an immediate refresh() handle routing;
        // no receiver or profile proxy is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationListener = new CommunicationDeviceListener(this);
            audio.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), communicationListener);
            refresh();
            return;
        }
        IntentFilter intentFilter = new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        // Receives the SCO audio state and headset connection broadcasts that drive the legacy
        // routing.
        ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
        BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        boolean proxyRequested = false;
        if(bluetoothAdapter != null) {
            // The proxy arrives asynchronously; the return value only says whether the request was
            // accepted.
            proxyRequested = bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profileId, BluetoothProfile proxy) {
                    // If close() ran before the proxy arrived, the proxy is released at once and
                    // not kept.
                    if(!active) {
                        if(bluetoothAdapter != null) {
                            bluetoothAdapter.closeProfileProxy(profileId, proxy);
                        }
                        return;
                    }
                    profile = (BluetoothHeadset)proxy;
                    profileReady = true;
                    headsetConnected = !profile.getConnectedDevices().isEmpty();
                    refresh();
                }

                @Override
                public void onServiceDisconnected(int profileId) {
                    // profileReady stays true, so with no proxy refresh() falls back to the device
                    // list alone.
                    profile = null;
                    headsetConnected = false;
                    profileReady = true;
                    refresh();
                }
            }, BluetoothProfile.HEADSET);
        }
        // If no proxy was requested, routing proceeds now; otherwise refresh() stays idle until
        // the proxy connects. In both cases the timeout fails the route if nothing is confirmed
        // within 10 seconds.
        profileReady = !proxyRequested;
        armTimeout();
        refresh();
    }
}
