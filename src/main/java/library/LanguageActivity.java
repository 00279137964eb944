/*
 * Lists the languages the server offers in a vertical RecyclerView with dividers. onCreate sets up
 * the list with an empty LanguageAdapter and then sends a GET with task code 84. onResponse parses
 * the reply and hands the list to the adapter. setupList must run before loadLanguages, because
 * the response writes into the adapter it creates.
 */
package library;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.vipmobi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import library.adapter.LanguageAdapter;
import library.model.Language;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.utils.ApiUrls;
import library.utils.AppUtils;

public class LanguageActivity extends BaseActivity {

    private RequestQueue requestQueue;
    private LanguageAdapter languageAdapter;

    private ResponseParser languageParser;

    RecyclerView languageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        setNavIcon(R.drawable.back);
        // The title is hidden and the notification button removed; both views come from
        // BaseActivity.
        titleView.setVisibility(View.INVISIBLE);
        notificationButton.setVisibility(View.GONE);

        requestQueue = Volley.newRequestQueue(this);
        languageParser = new ResponseParser(this);

        languageList = (RecyclerView) findViewById(R.id.rvLanguages);
        setupList();

        loadLanguages();

    }

    private void loadLanguages() {

        // Without a network, a toast is shown and the list stays empty.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getResources().getString(R.string.dialog_no_inter_message), this);
            return;
        }
        // Dismissed in onResponse or onErrorResponse.
        AppUtils.showLoadingDialog(this, getResources().getString(R.string.progress_languages), true, null);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", new ApiUrls(this).languagesUrl);
        // GET request, answered in onResponse with task code 84
        requestQueue.add(new FormRequest(Request.Method.GET, params, 84, this, this));

    }

    /**
     * Starts with an empty list so the view has an adapter before any data arrives; setLanguages
     * replaces its contents later.
     */
    private void setupList() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        languageList.setLayoutManager(layoutManager);
        languageAdapter = new LanguageAdapter(new ArrayList<Language>(), this);
        languageList.setAdapter(languageAdapter);

        languageList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnActionMenu) {
            onBackPressed();
        }
    }


    /**
     * Shows the error and dismisses the loading dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.showVolleyError(error, this);
        AppUtils.dismissLoading();
    }

    @Override
    public void onResponse(String string, int taskCode) {
        AppUtils.dismissLoading();
        // Any parsed result, even an empty one, replaces the adapter's languages; no success flag
        // is checked here.
        if (taskCode == 84) {
            List<Language> languages = languageParser.parseLanguages(string);
            languageAdapter.setLanguages(languages);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so no further responses are dispatched to the destroyed activity.
        requestQueue.stop();
    }
}
