package robot.kidsmind.com.blueutils;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;

/**
 * An MPF brick in reach: reads what the app advertises and answers through the scanner shadow.
 */
public class MpfBrick {
    private final BluetoothAdapter adapter;

    public MpfBrick() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    /** The manufacturer data of the app's latest advertisement. */
    public byte[] heard() {
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        return data == null ? null : data.getManufacturerSpecificData().get(115200);
    }

    public boolean scanning() {
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** Answers the pairing heard: its app ids at [2], [3], the brick's id and the version at [7]. */
    public byte[] answer(int version) {
        byte[] match = heard();
        return answer(new byte[] {0x51, 0x52, match[2], match[3], 0x0A, 0x0B, 0x0C, (byte) version});
    }

    /** Sends one advertisement of the brick: flags, then the given manufacturer data. */
    public byte[] answer(byte[] reply) {
        byte[] record = new byte[7 + reply.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (3 + reply.length);
        record[4] = (byte) 0xFF;
        record[5] = 0x00;
        record[6] = (byte) 0xC2;
        System.arraycopy(reply, 0, record, 7, reply.length);
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -50, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return reply;
    }
}
