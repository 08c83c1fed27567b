/*
 * Holds a random two-byte app id and the advertisement payload that a scan matched against it.
 */
package robot.kidsmind.com.blueutils;

import java.util.Random;

import robot.kidsmind.com.log.Logger;

class BlueDataUtils {
    byte[] data;

    private byte appid1, appid2;

    byte getAppid1() {
        return appid1;
    }

    byte getAppid2() {
        return appid2;
    }

    void setAppId() {
        Random random = new Random();
        // Values 0..254 cast to byte give 0..127 or -128..-2, so neither id byte is ever 0xFF.
        appid1 = (byte) random.nextInt(255);
        appid2 = (byte) random.nextInt(255);
        Logger.d("devtag", "appid1=" + appid1 + ", appid2=" + appid2);
    }
}
