/*
 * Callback for HttpConnector GETs: subclasses must handle results, and errors are only logged
 * unless doError is overridden.
 */
package robot.kidsmind.com.utils;

import android.util.Log;

public abstract class IGetListener {
	public static final String TAG = IGetListener.class.getSimpleName();
	
	public abstract void httpReqResult(String result);
	
	public void doError(Exception e) {
		Log.e(TAG, e.toString());
	}
}
