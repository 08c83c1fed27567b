/*
 * Holds Baidu credential strings and fixed command strings written in hexadecimal, each named for
 * a wheel motion, an arm motion or a stop. Every command is 38 characters long except
 * code_stop_motor_ab, which has 8. The wheel and arm commands all begin with FF040914FD.
 */
package robot.kidsmind.com.utils;

public class Constants {


    /**
     * Plain constants; nothing in this class checks their format.
     */
    public static final String baiduAppId = "YOUR_BAIDU_APP_ID";
    public static final String baiduAppKey = "YOUR_BAIDU_APP_KEY";
    public static final String baiduSecretKey = "YOUR_BAIDU_SECRET_KEY";

    /**
     * The six wheel commands share the first 16 characters and the last 6 characters, and differ
     * only in the 16 between.
     */
    public static final String code_left = "FF040914FDCC0B095401D4015401D401EE0D0A";
    public static final String code_right = "FF040914FDCC0B09D4015401D4015401EE0D0A";
    public static final String code_back = "FF040914FDCC0B095401540154015401EE0D0A";
    public static final String code_forward = "FF040914FDCC0B09D401D401D401D401EE0D0A";
    public static final String code_round_clock = "FF040914FDCC0B09D403D40354035403EE0D0A";
    public static final String code_round_unclock = "FF040914FDCC0B0954035403D403D403EE0D0A";
    /**
     * The arm commands vary from the eleventh character on, after the shared FF040914FD.
     */
    public static final String code_left_hand_forward = "FF040914FD200909800000000000805A400D0A";
    public static final String code_left_hand_back = "FF040914FD200909000080008000005A400D0A";
    public static final String code_right_hand_forward = "FF040914FD0209098000005A00000000040D0A";
    public static final String code_right_hand_back = "FF040914FD0209090000805A80008000040D0A";
    public static final String code_bothHandForward = "FF040914FD2209090000005A8000805A440D0A";
    public static final String code_bothHandBack = "FF040914FD2209098000805A0000005A440D0A";
    public static final String code_bothHandBackShake = "FF040914FD330909805A805A005A005A440D0A";
    public static final String code_bothHandForwardShake = "FF040914FD330909005A005A805A805A440D0A";

    /**
     * Shorter than every other command here.
     */
    public static final String code_stop_motor_ab = "FF010900";
    public static final String code_stop_bus1 = "FF040414FDFF02020F0F000000000000000D0A";
    public static final String code_stop_bus2 = "FF040814FDFF02020F0F000000000000000D0A";
}
