/*
 * Callback interface that is handed new log content as a String.
 */
package robot.kidsmind.com.log;

public interface LogListener {
	void logChanged(String content);
}
