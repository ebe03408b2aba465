// Stand-in for the sign-in SDK's login manager: the login completes with the account its result intent carries.
//
// The login is started with startActivityForResult(new Intent("com.facebook.LOGIN")) (the asked permissions are in the
// string-list extra "permissions"). The result is read in CallbackManager.onActivityResult: RESULT_OK with an intent
// gives onSuccess with an AccessToken built from the intent's string extras "token", "userId", "name", "email",
// "gender" and "birthday"; RESULT_CANCELED gives onCancel; anything else gives onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {

    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final int REQUEST_CODE = 7301;
    private static LoginManager instance;

    private AccessToken currentToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    currentToken = new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId"),
                            data.getStringExtra("name"), data.getStringExtra("email"),
                            data.getStringExtra("gender"), data.getStringExtra("birthday"));
                    callback.onSuccess(new LoginResult(currentToken));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login failed"));
                }
            }
        });
    }

    /** Forgets the signed-in account's token. */
    public void logOut() {
        currentToken = null;
    }
}
