/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();
    boolean debug;

    public static Factory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enabled, String tag) {
        debug = enabled;
    }

    /**
     * All arguments are ignored and no config files are read, unlike the SDK's core.
     */
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userid, String password, String ha1, String realm,
                                   String domain) {
        return new AuthInfo(username, userid, password, domain);
    }

    public Address createAddress(String address) {
        return Address.parse(address);
    }
}
