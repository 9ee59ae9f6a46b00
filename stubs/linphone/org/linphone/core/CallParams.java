/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class CallParams {
    private final Core core;
    private final Map<String, String> headers;
    boolean audioEnabled = true;
    boolean videoEnabled;
    MediaEncryption mediaEncryption = MediaEncryption.None;
    String recordFile;

    CallParams(Core core, Map<String, String> headers) {
        this.core = core;
        this.headers = headers;
    }

    CallParams(Core core) {
        this(core, new HashMap<>());
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public void setRecordFile(String path) {
        recordFile = path;
    }

    public String getRecordFile() {
        return recordFile;
    }

    public String getCustomHeader(String name) {
        return headers.get(name);
    }

    /**
     * Gives the core's first enabled speech codec for every call, not the codec agreed with the
     * party as the SDK does.
     */
    public PayloadType getUsedAudioPayloadType() {
        return core.usedAudioPayloadType();
    }
}
