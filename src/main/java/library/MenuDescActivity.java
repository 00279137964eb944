/*
 * Shows a titled HTML page whose title and body come from the intent extras "title" and "content".
 * The title goes to both the toolbar and a TextView, and the body is loaded into a WebView as
 * UTF-8 HTML. onTrimMemory drops both views when the UI is hidden and requests garbage collection
 * at the other levels.
 */
package library;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.br.vipmobi.R;

import library.utils.AppUtils;

public class MenuDescActivity extends BaseActivity implements ComponentCallbacks2 {

    private WebView webView;

    private TextView descTitleView;

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnActionMenu) {
            onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_desc_activity);

        setNavIcon(R.drawable.back);
        setToolbarTitle(getIntent().getStringExtra("title"));

        webView = (WebView) findViewById(R.id.wvDesc);
        descTitleView = (TextView) findViewById(R.id.tvtitle);
        notificationButton.setVisibility(View.GONE);
        descTitleView.setText(getIntent().getStringExtra("title"));
        // The content extra is expected to hold the full HTML body to render.
        String myHtmlString = getIntent().getStringExtra("content");
        // Both the MIME type and the encoding name UTF-8, which tells the WebView how to decode
        // non-ASCII text in the content.
        webView.loadData(myHtmlString, "text/html; charset=utf-8", "utf-8");

        webView.setPadding(0, 0, 0, 0);

    }

    @Override
    public void onTrimMemory(int level) {

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Runtime.getRuntime().gc();
                System.gc();

                break;

            default:
                // No shown method reads these views after onCreate, so clearing them does not
                // affect later callbacks.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    if (webView != null) {
                        webView.destroyDrawingCache();
                        webView = null;
                    }
                    if (descTitleView != null) {
                        descTitleView.destroyDrawingCache();
                        descTitleView = null;
                    }


                } else {
                    // At background and other levels, only a garbage collection is requested.
                    Runtime.getRuntime().gc();
                    System.gc();
                }

                break;
        }

    }
}
