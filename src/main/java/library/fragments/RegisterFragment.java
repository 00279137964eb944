/*
 * Base class for registration fragments hosted by a RegisterActivity. onCreate stores the host in
 * activity, which subclasses use for requests and navigation, and navigateToMain starts
 * MainDrawerActivity and finishes the host. Subclasses supply validateInput and may override
 * onUploadResult, which does nothing here.
 */
package library.fragments;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;

import library.MainDrawerActivity;
import library.RegisterActivity;
import library.network.ResultListener;

public abstract class RegisterFragment extends android.support.v4.app.Fragment implements ComponentCallbacks2, View.OnClickListener, Response.ErrorListener, ResultListener {

    RegisterActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a RegisterActivity for this cast to succeed, and activity stays null
        // until this runs.
        activity = (RegisterActivity) getActivity();
    }

    @Override
    public void onUploadResult(String result, int requestCode) {

    }

    /**
     * Returns true after starting the main screen and finishing the host.
     */
    public boolean navigateToMain() {

        activity.startActivity(new Intent(activity, MainDrawerActivity.class));
        activity.finish();
        return true;

    }

    protected abstract boolean validateInput(); // to be implemented in subclasses to validate input

    @Override
    public void onTrimMemory(int level) {
        // Asks for garbage collection for every level except UI_HIDDEN; subclasses may replace
        // this, as the payment screen does.
        switch (level) {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Runtime.getRuntime().gc();
                System.gc();
                break;

            case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                Runtime.getRuntime().gc();
                System.gc();

                break;

            case TRIM_MEMORY_UI_HIDDEN:
                // Nothing is collected when only the UI is hidden.
                break;
            default:
                Runtime.getRuntime().gc();
                System.gc();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
