package library;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.br.vipmobi.R;

import library.network.ResultListener;

/**
 * Base of the secondary screens. setContentView puts the screen's layout under a header with a
 * left button (btnActionMenu), a title and a right button (btnActionNotification); both buttons
 * report to the subclass's onClick. Server replies arrive in onUploadResult and are handed on to
 * handleResponse and then onResponse, so a subclass overrides whichever of the three it uses;
 * errors go to the subclass's onErrorResponse.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, ResultListener, Response.ErrorListener {

    /**
     * The header's right button; the other names are the same view, as different screens call it.
     */
    protected View notificationButton, headerActionView, headerSecondaryView, actionBarButton;
    protected TextView titleView;
    private ImageView navButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (usesHomeAsUp() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the layout under the header and looks up the header views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.baseContent), true);
        navButton = (ImageView) findViewById(R.id.btnActionMenu);
        titleView = (TextView) findViewById(R.id.tvHeaderTitle);
        notificationButton = headerActionView = headerSecondaryView = actionBarButton = findViewById(R.id.btnActionNotification);
        navButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);
        setNavIcon(isDrawerEnabled() ? R.drawable.menu : R.drawable.back);
    }

    /**
     * Sets the header title.
     */
    public void setToolbarTitle(String title) {
        titleView.setText(title);
    }

    public void setHeaderTitle(String title) {
        setToolbarTitle(title);
    }

    public void setActionBarTitle(String title) {
        setToolbarTitle(title);
    }

    /**
     * Shows the activity's label as the header title.
     */
    public void setupActionBar() {
        setToolbarTitle(String.valueOf(getTitle()));
    }

    /**
     * Sets the icon of the header's left button.
     */
    public void setNavIcon(int drawableId) {
        navButton.setImageResource(drawableId);
    }

    public void setMenuButtonIcon(int drawableId) {
        setNavIcon(drawableId);
    }

    public void setActionBarIcon(int drawableId) {
        setNavIcon(drawableId);
    }

    /**
     * Whether the screen's input is complete; screens without input say false.
     */
    protected boolean isValid() {
        return false;
    }

    /**
     * Whether the left button opens a menu (menu icon) rather than going back (back icon).
     */
    protected boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Whether the action bar's home button goes back.
     */
    protected boolean usesHomeAsUp() {
        return false;
    }

    /**
     * Checks the form fields before sending; the screens with a form call it themselves.
     */
    protected boolean validateFields() {
        return isValid();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && usesHomeAsUp()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A server reply; handed on to handleResponse.
     */
    @Override
    public void onUploadResult(String result, int requestCode) {
        handleResponse(result, requestCode);
    }

    /**
     * A server reply; handed on to onResponse.
     */
    public void handleResponse(String response, int urlType) {
        onResponse(response, urlType);
    }

    /**
     * A server reply, for the screens that read it here.
     */
    public void onResponse(String response, int taskCode) {
    }
}
