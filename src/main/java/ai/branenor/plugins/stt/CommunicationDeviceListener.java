/*
 * Adapts AudioManager's communication-device callback by passing each reported device, together
 * with the route given at construction, to the static VoiceAudioRoute.onDeviceChanged.
 */
package ai.branenor.plugins.stt;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/// Forwards communication device changes to a [VoiceAudioRoute].
public final class CommunicationDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {

    public final VoiceAudioRoute route;

    public CommunicationDeviceListener(VoiceAudioRoute route) {
        this.route = route;
    }

    @Override
    public final void onCommunicationDeviceChanged(AudioDeviceInfo info) {
        VoiceAudioRoute.onDeviceChanged(route, info);
    }
}
