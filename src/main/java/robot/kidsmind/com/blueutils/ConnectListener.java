/*
 * Receives SendBluetoothManager's pairing outcome; connectSuccess may get a null payload.
 */
package robot.kidsmind.com.blueutils;

public interface ConnectListener {
	public void connectSuccess(byte[] result);

	public void connectFail();
}
