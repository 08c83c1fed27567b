/*
 * Callback for HttpConnector POSTs: subclasses must implement both the success and error handlers.
 */
package robot.kidsmind.com.utils;

public abstract class IPostListener {
	public static final String TAG = "IPostListener";
	
	public abstract void httpReqResult(String result);
	
	public abstract void doError();
}
