/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public class AuthInfo {
    final String username;
    final String userid;
    final String password;
    final String domain;

    AuthInfo(String username, String userid, String password, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.domain = domain;
    }
}
