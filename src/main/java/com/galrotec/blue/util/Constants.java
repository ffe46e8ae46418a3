/*
 * Gathers shared constants (intent extra keys, preference keys, view and remote names, BLE
 * characteristic UUIDs, permission arrays) with static helpers for checking the top activity,
 * splitting a byte into bits and packing bytes into an int. The helpers also convert between angle
 * and pulse for head and foot through two lookup tables. Angle to pulse is a direct index into a
 * table. Pulse to angle is a binary search over a copy of the same table that rounds to the
 * nearest entry. Each table is written out twice, so an edit must change both copies alike.
 */
package com.galrotec.blue.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class Constants {
    public static final int RESULT_CONNECT_BLE = 11;
    public static final int RESULT_CONNECT_DEVICE = 12;
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String CONFIG_FILE_NAME = "rss_blue_config";
    public static final String LAST_CONNECTED_DEVICE = "last_connected_device";
    public static final String LAST_CONNECTED_MAC = "last_connected_mac";
    public static final String LAST_CONNECTED_NAME = "last_connected_name";
    public static final String LAST_CONNECTED_ADDRESS = "last_connected_address";

    public static final String PREFERENCES = "AlarmClock";
    public static final String UUID_READ_CHARACTERISTIC = "0000ffe4-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SEND_CHARACTERISTIC = "0000ffe9-0000-1000-8000-00805f9b34fb";

    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Superset of PERMISSIONS_LOCATION: both location entries appear again beside the Bluetooth
     * ones, so checking this one array covers both groups.
     */
    public static final String[] PERMISSIONS_BLUETOOTH = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
    };

    /**
     * Key strings whose names mirror App's fields (city, flags, key, volume, duration, alarm,
     * bed); changing a value changes the key under which data is found wherever these keys are
     * used.
     */
    public static final String CUR_CITY_ID = "cur_city_id";
    public static final String CUR_CITY_NAME = "cur_city_name";
    public static final String IS_AUTO_CONNECT = "isAutoConnect";
    public static final String IS_BLE = "isBle";
    public static final String IS_FEED_BACK = "isFeedBack";
    public static final String IS_FAHRENHEIT = "isFahrenheit";
    public static final String CUR_KEY = "cur_key";

    public static final String CUR_VOLUME = "cur_volume";

    public static final String CUR_DURATION = "cur_duration";
    public static final String CUR_ALARM_ID = "cur_alarm_id";


    public static final String SELECT_BED = "select_bed";

    public static final String LAYOUT_SELECTION = "layoutSelection";
    public static final String LAYOUT_SLEEP = "sleep";
    public static final String LAYOUT_ANGLE = "angle";
    public static final String LAYOUT_WEATHER = "weather";
    public static final String LAYOUT_ALARM = "alarm";
    public static final String LAYOUT_REMOTE = "remote";
    public static final String LAYOUT_SETTINGS = "settings";
    public static final String LAYOUT_WEATHER_SETTINGS = "weathersettings";
    public static final String LAYOUT_ALARM_SETTINGS = "alarmsettings";
    public static final String REMOTE_STYLE = "remoteStyle";
    public static final String REMOTE_H = "H";
    public static final String REMOTE_M = "M1";
    public static final String REMOTE_M2 = "M2";
    public static final String REMOTE_M3 = "M3";



    /**
     * Fully qualified class names for comparison in isTopActivity, so they must change whenever
     * those classes are moved or renamed.
     */
    public static final String MAIN_ACTIVITY = "com.galrotec.blue.activity.MainActivity";
    public static final String SEARCH_ACTIVITY = "com.galrotec.blue.activity.BluetoothSearchActivity";

    /**
     * Asks ActivityManager for at most one running task and compares the full class name of its
     * top activity with className, logging each name seen. An empty task list returns false. For
     * example, MAIN_ACTIVITY yields true only while that activity tops the task returned.
     */
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
            Log.d("Constants", taskInfo.topActivity.getClassName());
            if (taskInfo.topActivity.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a byte into its eight bits, most significant first: each pass stores the lowest bit
     * in the next slot from the end, then shifts right. For b = 5 the result is {0,0,0,0,0,1,0,1}.
     * On negative bytes the sign extension only fills bits above the ones still to be read, so all
     * eight come out right.
     */
    public static byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    /**
     * Uses the angle directly as the index into a 61-entry table, so valid input is 0 to 60, and
     * anything else throws ArrayIndexOutOfBoundsException. The table must stay identical to the
     * copy in headAngleAccordingToPulse or the two conversions stop matching.
     */
    public static int headPulseAccordingToAngle(int angle) {
        int[] array = new int[]{0, 327,577,855,1148,1676,2083,2401,2711,3020,3402,3679,4019,4529,4864,5262,5633,
                6024,6453,6826,7239,7611,8015,8423,8862,9240,9632,10029,10404,
                10840,11245,11640,11976,12351,12752,13106,13511,13819,14169,
                14518,14901,15217,15556,15856,16177,16530,16788,
                17118,17389,17700,18000,18268,18481,18767,19035,19260,19487,19757,19970,20164,20413};
        return array[angle];
    }

    /**
     * Same scheme with a 33-entry table, so valid angles are 0 to 32; it must match the copy in
     * footAngleAccordingToPulse.
     */
    public static int footPulseAccordingToAngle(int angle) {
        int[] array = new int[]{0, 570,784,968,1150,1372,1653,1837,2062,2283,2494,2755,3015,
                3290,3578,3819,4039,4261,4544,4895,5170,5461,5723,6020,
                6334,6631,6922,7243,7546,7810,8174,8546,8718};
        return array[angle];
    }

    /**
     * Packs up to four bytes into an int, masking each to 0..255 before shifting it in. With asc
     * true buf[0] is least significant, otherwise most significant: {0x01, 0x02} gives 513
     * ascending and 258 otherwise. An empty array gives 0, and four bytes with a top byte of 0x80
     * or more give a negative int.
     */
    public static final int getInt(byte[] buf, boolean asc) {
        if (buf == null) {
            throw new IllegalArgumentException(
                    "byte array is null!");
        }
        if (buf.length > 4) {
            throw new IllegalArgumentException(
                    "byte array size > 4 !");
        }
        int r = 0;
        if (asc) {
            for (int i = buf.length - 1; i >= 0; i--) {
                r <<= 8;
                r |= (buf[i] & 0x00ff);
            }
        } else {
            for (int i = 0; i < buf.length; i++) {
                r <<= 8;
                r |= (buf[i] & 0x00ff);
            }
        }

        return r;
    }

    /**
     * Inverse of headPulseAccordingToAngle, returning the index of the nearest table entry. Pulses
     * of 32768 or more are first mirrored as 65535 - pulse, and anything above the last entry
     * returns 60.
     */
    public static int headAngleAccordingToPulse(int pulse) {
        if (pulse >= 32768) {
            pulse = 65535 - pulse;
        }
        int[] array = new int[]{0, 327,577,855,1148,1676,2083,2401,2711,3020,3402,3679,4019,4529,4864,5262,5633,
                6024,6453,6826,7239,7611,8015,8423,8862,9240,9632,10029,10404,
                10840,11245,11640,11976,12351,12752,13106,13511,13819,14169,
                14518,14901,15217,15556,15856,16177,16530,16788,
                17118,17389,17700,18000,18268,18481,18767,19035,19260,19487,19757,19970,20164,20413};
        int low = 0;
        // The early return below also keeps array[middle + 1] in bounds, since a pulse no larger
        // than the last entry can never be above array[middle] at the last index.
        int high = array.length - 1;
        if (pulse > array[high]) {
            // 脉冲值大于最大角度对应脉冲值
            return high;
        }
        // When a probe lands beside the pulse, the bracketing pair decides: the upper index wins
        // only if pulse is strictly above their integer midpoint. Example: 500 narrows to entries
        // 327 and 577, midpoint 452, so the result is 2.
        while (low <= high) {
            int middle = (low + high) / 2;
            if (array[middle] < pulse) {
                low = middle + 1;
                if (pulse < array[middle + 1]) {
                    if (pulse > (array[middle] + array[middle+1])/2) {
                        return middle + 1;
                    } else {
                        return middle;
                    }
                }

            } else if (array[middle] > pulse) {
                high = middle - 1;
                if (pulse > array[middle - 1]) {
                    if (pulse > (array[middle] + array[middle-1])/2) {
                        return middle;
                    } else {
                        return middle - 1;
                    }
                }
            } else {
                return middle;
            }

        }

        return 0;
    }

    /**
     * Same search over the foot table; results lie in 0 to 32, and pulses above 8718 return 32.
     */
    public static int footAngleAccordingToPulse(int pulse) {
        // For example 65000 becomes 535, which falls between 0 and 570 and rounds up to 1 because
        // it is above their midpoint 285.
        if (pulse >= 32768) {
            pulse = 65535 - pulse;
        }
        int[] array = new int[]{0, 570,784,968,1150,1372,1653,1837,2062,2283,2494,2755,3015,
                3290,3578,3819,4039,4261,4544,4895,5170,5461,5723,6020,
                6334,6631,6922,7243,7546,7810,8174,8546,8718};
        int low = 0;
        int high = array.length - 1;
        if (pulse > array[high]) {
            // 脉冲值大于最大角度对应脉冲值
            return high;
        }
        while (low <= high) {
            int middle = (low + high) / 2;
            if (array[middle] < pulse) {
                low = middle + 1;
                if (pulse < array[middle + 1]) {
                    if (pulse > (array[middle] + array[middle+1])/2) {
                        return middle + 1;
                    } else {
                        return middle;
                    }
                }

            } else if (array[middle] > pulse) {
                high = middle - 1;
                if (pulse > array[middle - 1]) {
                    if (pulse > (array[middle] + array[middle-1])/2) {
                        return middle;
                    } else {
                        return middle - 1;
                    }
                }
            } else {
                return middle;
            }

        }

        return 0;
    }

}
