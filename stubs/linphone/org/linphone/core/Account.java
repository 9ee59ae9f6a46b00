/* Stand-in for the Linphone SDK's Java API (org.linphone.core), with only what BIA Phone calls: see Core. */
package org.linphone.core;

public class Account {
    final AccountParams params;
    RegistrationState state = RegistrationState.None;

    Account(AccountParams params) {
        this.params = params;
    }
}
