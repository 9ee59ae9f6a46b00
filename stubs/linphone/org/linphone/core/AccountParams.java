/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public class AccountParams {
    Address identity;
    Address server;
    boolean registerEnabled;
    boolean publishEnabled;
    int expires;

    public void setIdentityAddress(Address identity) {
        this.identity = identity;
    }

    public void setServerAddress(Address server) {
        this.server = server;
    }

    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    public void setPublishEnabled(boolean enabled) {
        publishEnabled = enabled;
    }

    public void setExpires(int seconds) {
        expires = seconds;
    }
}
