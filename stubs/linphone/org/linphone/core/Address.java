/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public class Address {
    String username;
    String host;
    int port;
    String displayName;
    TransportType transport = TransportType.Udp;

    /** sip:[user@]host[:port]; null for text it can't read. */
    static Address parse(String text) {
        // Only the sip: scheme is read here and a "Name" <sip:...> form gives null, while the SDK
        // also parses sips: URIs and name-addr text.
        if (text == null || !text.startsWith("sip:")) return null;
        Address a = new Address();
        String rest = text.substring(4);
        int at = rest.indexOf('@');
        if (at >= 0) {
            a.username = rest.substring(0, at);
            rest = rest.substring(at + 1);
        }
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            try {
                a.port = Integer.parseInt(rest.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            rest = rest.substring(0, colon);
        }
        a.host = rest;
        return rest.isEmpty() || (a.username != null && a.username.isEmpty()) ? null : a;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asStringUriOnly() {
        return "sip:" + (username == null ? "" : username + "@") + host + (port > 0 ? ":" + port : "");
    }
}
