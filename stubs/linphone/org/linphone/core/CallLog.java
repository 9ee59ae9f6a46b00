/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

import java.util.concurrent.atomic.AtomicInteger;

public class CallLog {
    private static final AtomicInteger NEXT = new AtomicInteger();
    private final String callId = "call-" + NEXT.incrementAndGet();

    public String getCallId() {
        return callId;
    }
}
