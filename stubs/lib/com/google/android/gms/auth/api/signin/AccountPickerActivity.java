/* Stand-in for Google sign-in (com.google.android.gms:play-services-auth, which needs the Google Play services app and
 * is not served to run here): only the members this app calls. The sign-in intent opens AccountPickerActivity, which offers
 * one local test account; the signed-in account is kept in the stand-in's SharedPreferences. No network. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.util.ArrayList;

/** Offers one local account (the intent's "account" extra, else user@example.com); a tap signs it in. */
public class AccountPickerActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "account";
    static final String EXTRA_SCOPES = "scopes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        final String email = account != null ? account : "user@example.com";
        Button button = new Button(this);
        button.setText(email);
        button.setOnClickListener(v -> {
            ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
            GoogleSignIn.remember(this, email, scopes);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, email).putStringArrayListExtra(EXTRA_SCOPES, scopes));
            finish();
        });
        setContentView(button);
    }
}
