package library;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.vipmobi.R;
import com.facebook.CallbackManager;

import library.fragments.LoginFragment2;
import library.fragments.RegisterFragment;
import library.fragments.RegisterFragment2;
import library.utils.AppConstants;
import library.utils.SessionManager;

/**
 * Hosts the sign-in and registration steps (LoginFragment2, RegisterFragment2,
 * SmsValidationFragment, ReferralCodeFragment, PaymentCardFragment) under a toolbar. The
 * "isSignin" extra picks the first step; without it the entry screen (MainActivity) decides.
 * Activity and permission results go on to the step that asked for them, and to Facebook.
 */
public class RegisterActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public ActionBar actionBar;
    public ImageView actionMenuButton;
    public View secondaryActionView, headerView;
    public TextView titleLabel;
    public CallbackManager callbackManager;
    public SessionManager prefs;
    /** The step on screen; each step sets it when it resumes. */
    public String currentFragmentTag, currentTag;
    /** The step that started the activity or intent sender whose result is awaited. */
    private String resultFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionMenuButton = (ImageView) findViewById(R.id.btnActionMenu);
        secondaryActionView = findViewById(R.id.btnActionNotification);
        titleLabel = (TextView) findViewById(R.id.tvHeaderTitle);
        headerView = findViewById(R.id.headerView);
        callbackManager = CallbackManager.Factory.create();
        prefs = new SessionManager(this);
        if (savedInstanceState != null) return;
        if (!getIntent().hasExtra("isSignin")) {
            goToMainActivity();
        } else if (getIntent().getBooleanExtra("isSignin", false)) {
            switchFragment(new LoginFragment2(), false, AppConstants.signInFragmentTag);
        } else {
            switchFragment(new RegisterFragment2(), false, AppConstants.registerFragmentTag);
        }
    }

    public void setScreenTitle(String title) {
        titleLabel.setText(title);
    }

    public void setActionBarTitle(String title) {
        setScreenTitle(title);
    }

    public void setActionIcon(int drawableId) {
        actionMenuButton.setImageResource(drawableId);
    }

    /**
     * Shows the step in place of the one on screen; with addToBackStack, back returns to it.
     */
    public void switchFragment(Fragment fragment, boolean addToBackStack, boolean allowStateLoss, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.registerContainer, fragment, tag);
        if (addToBackStack) transaction.addToBackStack(tag);
        if (allowStateLoss) transaction.commitAllowingStateLoss();
        else transaction.commit();
    }

    public void switchFragment(Fragment fragment, boolean addToBackStack, String tag) {
        switchFragment(fragment, addToBackStack, false, tag);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, String tag) {
        switchFragment(fragment, addToBackStack, false, tag);
    }

    /**
     * Shows the step over the one on screen.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .add(R.id.registerContainer, fragment, tag);
        if (addToBackStack) transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Returns to the entry screen, where sign in or register is chosen.
     */
    public void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Back: the previous step if there is one, else the entry screen.
     */
    public void navigateBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            goToMainActivity();
        }
    }

    /**
     * The sign-in step goes back by its own rule; the other steps leave by navigateToMain.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.registerContainer);
        if (current instanceof LoginFragment2) {
            ((LoginFragment2) current).onBackPressed();
        } else if (current instanceof RegisterFragment) {
            ((RegisterFragment) current).navigateToMain();
        } else {
            super.onBackPressed();
        }
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Starts the activity; its result goes to the step with the tag.
     */
    public void startActivityForFragment(Intent intent, int requestCode, String fragmentTag) {
        resultFragmentTag = fragmentTag;
        startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the intent sender (a Google sign-in resolution); its result goes to the step with the tag.
     */
    public void startIntentSenderForFragment(IntentSender sender, int requestCode, Intent fillInIntent, int flagsMask,
                                             int flagsValues, int extraFlags, String fragmentTag) throws IntentSender.SendIntentException {
        resultFragmentTag = fragmentTag;
        startIntentSenderForResult(sender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    public void startIntentSender(IntentSender sender, int requestCode, Intent fillInIntent, int flagsMask,
                                  int flagsValues, int extraFlags, String fragmentTag) throws IntentSender.SendIntentException {
        startIntentSenderForFragment(sender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, fragmentTag);
    }

    /**
     * Requests the activity itself started (gallery, camera, crop, Google resolution) go to the
     * step that asked, else to the step on screen; Facebook's go to its callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Fragment step = waitingStep();
        if ((requestCode >> 16) == 0 && step != null) {
            step.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Permissions that were asked through the activity go to the step as well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment step = waitingStep();
        if ((requestCode >> 16) == 0 && step != null) {
            step.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Fragment waitingStep() {
        Fragment step = getSupportFragmentManager().findFragmentByTag(resultFragmentTag != null ? resultFragmentTag : currentFragmentTag);
        return step != null ? step : getSupportFragmentManager().findFragmentById(R.id.registerContainer);
    }
}
