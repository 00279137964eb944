// Stand-in for the Facebook SDK's LoginManager: signs in only the account that a test or the start has set
// with setAccount; without one the login is reported as canceled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static JSONObject account;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the Graph profile ("id", "email", "first_name", "last_name", ...) of the account that signs in; null for none. */
    public static void setAccount(JSONObject profile) {
        account = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Signs in the set account, or cancels, and tells the registered callback on the main thread. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) AccessToken.setCurrentAccessToken(new AccessToken(account));
                if (callback == null) return;
                if (account != null) callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
                else callback.onCancel();
            }
        });
    }
}
