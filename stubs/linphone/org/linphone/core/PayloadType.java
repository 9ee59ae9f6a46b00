/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private int normalBitrate;
    private boolean enabled;
    String recvFmtp = "";

    PayloadType(String mimeType, int clockRate, int normalBitrate, boolean enabled) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.normalBitrate = normalBitrate;
        this.enabled = enabled;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }

    int getNormalBitrate() {
        return normalBitrate;
    }

    public void setNormalBitrate(int kbps) {
        normalBitrate = kbps;
    }

    /**
     * This value is only stored here, while the SDK puts this fmtp in its SDP offers.
     */
    public void setRecvFmtp(String fmtp) {
        recvFmtp = fmtp;
    }

    public boolean enabled() {
        return enabled;
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }
}
