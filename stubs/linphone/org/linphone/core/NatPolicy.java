/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public class NatPolicy {
    boolean stunEnabled;
    boolean iceEnabled;

    public void setStunEnabled(boolean enabled) {
        stunEnabled = enabled;
    }

    public void setIceEnabled(boolean enabled) {
        iceEnabled = enabled;
    }
}
