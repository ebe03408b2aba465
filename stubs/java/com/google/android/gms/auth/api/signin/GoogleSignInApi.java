// Stand-in for the sign-in library's GoogleSignInApi: the signed-in account is whatever the sign-in result intent carries.
// The sign-in intent has the action "com.google.android.gms.auth.GOOGLE_SIGN_IN". Its result intent carries the String
// extras "email", "id", "displayName", "givenName", "familyName", "idToken" and "photoUrl"; the sign-in succeeds when
// "email" is present and is otherwise cancelled (status code 12501), as it is for a result without an intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SUCCESS = 0;
    private static final int SIGN_IN_CANCELLED = 12501;

    /** Made once, by Auth. */
    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED, null), null);
        }
        String photoUrl = data.getStringExtra("photoUrl");
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                data.getStringExtra("displayName"), data.getStringExtra("givenName"), data.getStringExtra("familyName"),
                data.getStringExtra("idToken"), photoUrl != null ? Uri.parse(photoUrl) : null);
        return new GoogleSignInResult(new Status(SUCCESS, null), account);
    }

    /** No account is kept between sign-ins here, so signing out always succeeds. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(SUCCESS, null));
    }

    /** No account is kept between sign-ins here, so revoking always succeeds. */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(SUCCESS, null));
    }
}
