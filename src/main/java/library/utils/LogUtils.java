/*
 * Logs at info level; the "" + prefix turns a null message into the text "null".
 */
package library.utils;

import android.util.Log;

public class LogUtils {

	public static final void logInfo(String tag, String message) {
		Log.i(tag, ""+message);
	}
	
}
