// Stand-in for the MPF bricks' packet library (com.hlyrc.util.BLEUtil), which is in no reachable
// registry. Only the members the app calls are here; the byte layout below is this stand-in's own.
package com.hlyrc.util;

import android.content.Context;

import java.util.Arrays;

/**
 * Fills the packets the app advertises to an MPF brick, in the array the caller gives. Every
 * packet fits one legacy advertisement (24 bytes at most, with the manufacturer id and flags):
 * <pre>
 * [0]    kind: 1 match, 2 drive, 3 reset
 * [1]    brick version the packet is for (0 for match)
 * [2][3] the two app ids, where the brick's reply echoes them
 * [4..7] drive: the four motor values (low 8 bits); reset: bytes 4..7 of the brick's reply
 * [8..]  drive: the neutral value; otherwise 0
 * </pre>
 */
public class BLEUtil {
    private static final int KIND_MATCH = 1;
    private static final int KIND_DRIVE = 2;
    private static final int KIND_RESET = 3;

    /**
     * The packets need nothing from the context.
     */
    public static void Init_Context(Context context) {
    }

    public static void MatchCodedata(byte appid1, byte appid2, byte[] out) {
        header(KIND_MATCH, 0, appid1, appid2, out);
    }

    public static void controlAlldata(int motor1, int motor2, int motor3, int motor4, int neutral,
                                      int version, byte appid1, byte appid2, byte[] out) {
        header(KIND_DRIVE, version, appid1, appid2, out);
        out[4] = (byte) motor1;
        out[5] = (byte) motor2;
        out[6] = (byte) motor3;
        out[7] = (byte) motor4;
        for (int i = 8; i < out.length; i++) {
            out[i] = (byte) neutral;
        }
    }

    public static void controlStatusReset(byte appid1, byte appid2, byte[] reply, byte[] out) {
        header(KIND_RESET, reply.length > 7 ? reply[7] : 0, appid1, appid2, out);
        for (int i = 4; i < 8 && i < reply.length; i++) {
            out[i] = reply[i];
        }
    }

    private static void header(int kind, int version, byte appid1, byte appid2, byte[] out) {
        Arrays.fill(out, (byte) 0);
        out[0] = (byte) kind;
        out[1] = (byte) version;
        out[2] = appid1;
        out[3] = appid2;
    }
}
