/* Stand-in for Google sign-in (com.google.android.gms:play-services-auth, which needs the Google Play services app and
 * is not served to run here): only the members this app calls. The sign-in intent opens AccountPickerActivity, which offers
 * one local test account; the signed-in account is kept in the stand-in's SharedPreferences. No network. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
