/* Stand-in for Google sign-in (com.google.android.gms:play-services-auth, which needs the Google Play services app and
 * is not served to run here): only the members this app calls. The sign-in intent opens AccountPickerActivity, which offers
 * one local test account; the signed-in account is kept in the stand-in's SharedPreferences. No network. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignIn {
    static final String PREFS = "google_sign_in_stand_in";
    private static final String EMAIL = "email";
    private static final String SCOPES = "scopes";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The account the picker returned, or SIGN_IN_REQUIRED when it returned none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountPickerActivity.EXTRA_ACCOUNT);
        List<String> scopes = data == null ? null : data.getStringArrayListExtra(AccountPickerActivity.EXTRA_SCOPES);
        if (email == null || scopes == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account(email, new HashSet<>(scopes)));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString(EMAIL, null);
        return email == null ? null : account(email, prefs.getStringSet(SCOPES, new HashSet<String>()));
    }

    static void remember(Context context, String email, List<String> scopes) {
        prefs(context).edit().putString(EMAIL, email).putStringSet(SCOPES, new HashSet<>(scopes)).commit();
    }

    static void forget(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static GoogleSignInAccount account(String email, Set<String> scopeUris) {
        Set<Scope> scopes = new HashSet<>();
        for (String uri : scopeUris) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(email, scopes);
    }
}
