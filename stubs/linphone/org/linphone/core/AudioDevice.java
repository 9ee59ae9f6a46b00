/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public class AudioDevice {
    public enum Type { Earpiece, Speaker, Bluetooth, BluetoothA2DP, Headset, Headphones }

    public enum Capabilities { CapabilityRecord, CapabilityPlay }

    private final Type type;

    AudioDevice(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** Every device here plays; a Bluetooth headset records too. */
    public boolean hasCapability(Capabilities capability) {
        return capability == Capabilities.CapabilityPlay || type == Type.Bluetooth;
    }
}
