package library;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import library.utils.SessionManager;

/**
 * Shows the tracking page of the running trip, whose address the push service keeps in the
 * session; the tracking notification opens it.
 */
public class ShareRouteActivity extends BaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_route);
        setupActionBar();
        WebView webView = (WebView) findViewById(R.id.wvTracking);
        // JavaScript is turned on because the tracking page needs its scripts; the lint warning
        // for this is silenced on onCreate.
        webView.getSettings().setJavaScriptEnabled(true);
        // The address is read once, when the screen opens, so a later change in the session shows
        // only after the screen is opened again.
        webView.loadUrl(new SessionManager(this).getTrackingUrl());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onClick(View v) {
        // Only the header's menu button is handled, and it acts as back.
        if (v.getId() == R.id.btnActionMenu) onBackPressed();
    }
}
