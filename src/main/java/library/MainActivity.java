/*
 * Routes by session state: when a user id is stored, it opens MainDrawerActivity and finishes;
 * otherwise it shows sign-in and register buttons, both of which open RegisterActivity. Each
 * creation first starts a background fetch of the GCM token and saves the result in
 * SessionManager. Back asks for confirmation before closing.
 */
package library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.br.vipmobi.R;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;

import library.component.MyFontButton;
import library.gcm.GcmBroadcaster;
import library.model.Itinerary;
import library.model.TripStats;
import library.utils.SessionManager;

public class MainActivity extends Activity implements ComponentCallbacks2, View.OnClickListener {

	public static ArrayList<Itinerary> vehicleTypes;
	public static ArrayList<TripStats> menuPages;

	public static int iconSize = 85;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the session check, so the token is requested on both paths, even when this
		// activity finishes at once.
		registerGcmToken();
		String userId = new SessionManager(this).getUserId();
		if (!TextUtils.isEmpty(userId)) {
			startActivity(new Intent(this, MainDrawerActivity.class));
			finish();
		} else {
			setContentView(R.layout.activity_main);
			MyFontButton signIn = (MyFontButton) findViewById(R.id.btnSignIn);
			MyFontButton register = (MyFontButton) findViewById(R.id.btnRegister);
			signIn.setOnClickListener(this);
			register.setOnClickListener(this);

		}


	}

	@SuppressLint("StaticFieldLeak")
	void registerGcmToken() {

		// The token is fetched off the main thread, and onPostExecute stores it on the main
		// thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Stays null when getToken throws IOException, and that null is still passed to
				// setGcmToken.
				String gcmToken = null;
				try {
					gcmToken = InstanceID.getInstance(getApplicationContext())
							.getToken(GcmBroadcaster.SENDER_ID, "GCM");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return gcmToken;
			}

			@Override
			protected void onPostExecute(String gcmToken) {
				new SessionManager(getApplicationContext()).setGcmToken(gcmToken);
			}
		}.execute(null, null, null);
	}

	public void showExitDialog() {


		AlertDialog.Builder adb;
		// From Lollipop on, the dialog uses the material light alert theme; older versions use the
		// default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			adb = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			adb = new AlertDialog.Builder(this);
		}

		adb.setTitle(getString(R.string.dialog_exit_caps));
		adb.setMessage(getString(R.string.dialog_exit_text));
		adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Closes only this activity, sliding it out to the right.
				finish();
				MainActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

			}
		});
		adb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		adb.show();

	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	public void onClick(View view) {
		// The isSignin extra is true for the sign-in button and false for register; any other view
		// id starts RegisterActivity without the extra.
		Intent i = new Intent(this, RegisterActivity.class);
		switch (view.getId()) {
			case R.id.btnRegister:
				i.putExtra("isSignin", false);
				break;
			case R.id.btnSignIn:
				i.putExtra("isSignin", true);
				break;
			default:
				break;
		}

		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		// Finishing removes this screen, so going back from RegisterActivity does not return here.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTrimMemory(int level) {

		// Every level except TRIM_MEMORY_UI_HIDDEN requests a garbage collection.
		if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			Runtime.getRuntime().gc();
			System.gc();
		}

	}
}
