/*
 * Returns the most suitable last-known device location from the platform LocationManager, asking
 * for permissions and returning null when they are missing.
 */
package library.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import java.util.List;

public class LocationUtils {

	static String gpsProvider = "GPS";

	/**
	 * Needs both fine and coarse permission granted, and context must be an Activity, since it is
	 * cast to one below.
	 */
	public static Location getLastKnownLocation(Context context, Activity activity) {
		// Permissions Check
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 79);
			return null;
		}

		LocationManager primaryLocationManager = (LocationManager) ((Activity) context).getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		if (primaryLocationManager != null) {
			Location location = null;
			List<String> providers = primaryLocationManager.getProviders(true);
			// Each enabled provider is asked in list order, and the last one with a non-null fix
			// wins. For example, with providers [network, passive] both holding fixes, the passive
			// fix is kept.
			for (String provider : providers) {
				if (primaryLocationManager.getLastKnownLocation(provider) != null)
					location = primaryLocationManager.getLastKnownLocation(provider);
			}

			// A GPS fix, when one exists, overrides whatever the loop chose.
			Location gpsLocation = primaryLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return (gpsLocation != null) ? gpsLocation : location;
		}
		return null;
	}

}
