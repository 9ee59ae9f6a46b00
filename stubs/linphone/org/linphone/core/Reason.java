/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public enum Reason {
    Busy("Busy Here"), Declined("Decline");

    /** What the caller is answered with. */
    final String phrase;

    Reason(String phrase) {
        this.phrase = phrase;
    }
}
