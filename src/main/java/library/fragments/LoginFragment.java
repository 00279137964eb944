/*
 * Base fragment for login screens that posts credentials to the server from a host that must be a
 * MainDrawerActivity. onCreate casts the host and builds a Volley request queue from it.
 * socialLogin and manualLogin each check connectivity and show a toast when offline. Otherwise
 * they queue a POST form request with request code 2; its reply goes to onUploadResult and its
 * failure to onErrorResponse, both on this fragment. Subclasses supply validateInput and override
 * onUploadResult to act on the reply.
 */
package library.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.br.vipmobi.R;

import java.util.HashMap;

import library.MainDrawerActivity;
import library.network.FormRequest;
import library.network.ResultListener;
import library.utils.ApiUrls;
import library.utils.AppUtils;
import library.utils.SessionManager;

@SuppressLint("ValidFragment")
public abstract class LoginFragment extends android.support.v4.app.Fragment implements View.OnClickListener, Response.ErrorListener, ResultListener {

    protected RequestQueue requestQueue;
    MainDrawerActivity drawerActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue is only created when a host is attached, and both login methods use
        // requestQueue and drawerActivity without checks, so they need onCreate to have run with a
        // host.
        drawerActivity = (MainDrawerActivity) getActivity();
        if (drawerActivity != null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(drawerActivity);
        }
    }

    /**
     * Empty default; the login reply arrives here with requestCode 2, so a subclass must override
     * this to react to it.
     */
    @Override
    public void onUploadResult(String result, int requestCode) {

    }

    protected void socialLogin(String socialUniqueId, String loginBy) {
        if (!AppUtils.isNetworkAvailable(drawerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), drawerActivity);
        } else {
            HashMap<String, String> requestParams = new HashMap<String, String>();
            // The endpoint travels inside the parameter map under the "url" key rather than as a
            // separate argument.
            requestParams.put("url", new ApiUrls(drawerActivity).loginUrl);
            requestParams.put("social_unique_id", socialUniqueId);
            requestParams.put("device_type", "android");
            requestParams.put("device_token", new SessionManager(drawerActivity).getDeviceToken());
            requestParams.put("login_by", loginBy);
            requestQueue.add(new FormRequest(Request.Method.POST, requestParams, 2, this, this));
        }
    }

    protected abstract boolean validateInput(); // to be implemented in subclasses to validate input

    protected void manualLogin() {
        if (!AppUtils.isNetworkAvailable(drawerActivity)) {
            AppUtils.showToast(getResources().getString(R.string.no_internet), drawerActivity);
        } else {
            HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("url", new ApiUrls(drawerActivity).loginUrl);
            // Email, password and device token come from the host's userSession, so they must be
            // stored there before this is called; no input field is read here.
            requestParams.put("email", drawerActivity.userSession.getEmail());
            requestParams.put("password", drawerActivity.userSession.getPassword());
            requestParams.put("device_type", "android");
            requestParams.put("device_token", drawerActivity.userSession.getDeviceToken());
            requestParams.put("login_by", "manual");
            requestQueue.add(new FormRequest(Request.Method.POST, requestParams, 2, this, this));
        }
    }

}
