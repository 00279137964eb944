/*
 * Fetches one page description from the server and opens it in MenuDescActivity.
 * requestDescription checks the network, shows a loading dialog and queues a GET with request code
 * 45. The answer comes back to onUploadResult, which parses it into a TripStats and starts the
 * activity; a failure goes to onErrorResponse instead. The context must be an Activity, since it
 * is cast to one for dialogs, toasts and the parser.
 */
package library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.br.vipmobi.R;

import java.util.HashMap;

import library.MenuDescActivity;
import library.model.TripStats;
import library.network.FormRequest;
import library.network.ResponseParser;
import library.network.ResultListener;

public class MenuDescriptionLoader implements Response.ErrorListener, ResultListener{
    Context context;
    int itemId;
    private RequestQueue requestQueue;
    ResponseParser descriptionParser;

    private HashMap<String,String> params;
    public MenuDescriptionLoader(Context context, int pagerId){
        this.context = context;
        this.itemId = pagerId;
        requestQueue = Volley.newRequestQueue(context);
        descriptionParser = new ResponseParser((Activity)context);
    }

    public void requestDescription(){
        // When offline, the user gets a toast and the queue is stopped before any dialog is shown,
        // so there is nothing to dismiss.
        if (!AppUtils.isNetworkAvailable((Activity) context)) {
            AppUtils.showToast(context.getString(R.string.dialog_no_inter_message), (Activity) context);
            requestQueue.stop();
            return;
        }
        AppUtils.showLoadingDialog((Activity)context, context.getString(R.string.progress_loading), false,null);
        params = new HashMap<>();
        ApiUrls urls = new ApiUrls(context);
        // The page address is pageUrl, a slash and the id given to the constructor; id 4, for
        // example, gives pageUrl + "/4".
        params.put("url", urls.pageUrl+"/"+itemId);
        FormRequest request = new FormRequest(Request.Method.GET, params, 45,this,this);
        requestQueue.add(request);

    }

    /**
     * Closes the loading dialog and tells the user why the page did not open.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        requestQueue.stop();
        AppUtils.dismissLoading();
        AppUtils.showVolleyError(error, (Activity) context);
    }

    @Override
    public void onUploadResult(String result, int requestCode) {
        // Only the answer tagged 45 by requestDescription is handled; its primary value becomes
        // the title and its secondary value the content.
        if(requestCode == 45) {
            // This loader's one request is answered, so its queue's threads stop.
            requestQueue.stop();
           TripStats tripStats =   descriptionParser.parseInformation(result);
            Intent intent = new Intent(context, MenuDescActivity.class);
            intent.putExtra("title",tripStats.getPrimary());
            intent.putExtra("content",tripStats.getSecondary());
            AppUtils.dismissLoading();
            context.startActivity(intent);
        }
    }


}
