package ai.branenor.plugins.stt;

public final class R {
    private R() {}
}
