/*
 * Shows the emergency contacts page in a WebView with JavaScript enabled. The page is loaded by
 * posting the user id and token from SessionManager to the emergency contacts URL.
 */
package library;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import library.utils.AppUtils;
import library.utils.ApiUrls;
import library.utils.SessionManager;

public class EmergencyContactActivity extends BaseActivity implements ComponentCallbacks2 {
    public SessionManager sessionManager;
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contact);
        setActionBarIcon(R.drawable.back);
        // Created before loadContactPage because the posted form reads the user id and token from
        // it.
        sessionManager = new SessionManager(this);
        setupActionBar();
        loadContactPage();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadContactPage() {
        webView = (WebView) findViewById(R.id.webView);
        // Cache and history are cleared before the load, so the page is fetched again and the
        // WebView has no earlier page to go back to.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The user id and token are posted to the page as form fields, as the other requests send them.
        webView.postUrl(new ApiUrls(this).emergencyContactsUrl, ("user_id=" + sessionManager.getUserId() + "&token=" + sessionManager.getToken()).getBytes());
        webView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;
            // When the UI is hidden, the drawing cache is released and the WebView reference
            // dropped; every other level requests garbage collection.
            case TRIM_MEMORY_UI_HIDDEN:
                if (webView != null) {
                    webView.destroyDrawingCache();
                    webView = null;
                }
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the action bar menu button is handled, acting as back.
        if (v.getId() == R.id.btnActionMenu) {
            onBackPressed();
        }
    }
}
