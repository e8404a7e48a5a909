package ai.branenor.plugins.tts;

public final class R {

    private R() {
    }
}
