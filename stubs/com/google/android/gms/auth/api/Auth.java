// Stand-in for Google sign-in's entry point: the sign-in screen's result data carries the idToken.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class Auth {
    /**
     * A plain string key here, while Play services' Auth.GOOGLE_SIGN_IN_API is an Api object.
     */
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                    .putExtra("serverClientId", options.getServerClientId())
                    .putExtra("requestEmail", options.isEmailRequested());
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null, new Status(12501, "sign-in screen gave no result"));
            }
            String idToken = data.getStringExtra("idToken");
            if (idToken == null) {
                return new GoogleSignInResult(null, new Status(12501, "sign-in screen gave no idToken"));
            }
            return new GoogleSignInResult(new GoogleSignInAccount(idToken), new Status(0, null));
        }

        public SignOutResult signOut(GoogleApiClient client) {
            return new SignOutResult();
        }
    }

    public static class SignOutResult {
        public void setResultCallback(ResultCallback<Status> callback) {
            // Runs the callback at once with success, while Play services delivers it later.
            callback.onResult(new Status(0, null));
        }
    }
}
