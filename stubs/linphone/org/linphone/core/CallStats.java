/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public class CallStats {
    private final float downloadKbps;
    private final float uploadKbps;
    private final float lossRate;

    CallStats(float downloadKbps, float uploadKbps, float lossRate) {
        this.downloadKbps = downloadKbps;
        this.uploadKbps = uploadKbps;
        this.lossRate = lossRate;
    }

    public float getDownloadBandwidth() {
        return downloadKbps;
    }

    public float getUploadBandwidth() {
        return uploadKbps;
    }

    public float getReceiverLossRate() {
        return lossRate;
    }
}
