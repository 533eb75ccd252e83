/*
 * Integer constants grouped by value range: alarm sounds 0 to 3, RSSI sensitivity steps 0 to 4,
 * layout and device codes in the 1000s, action codes in the 2000s and 3000s, and profile and state
 * codes below 30.
 */
package com.tornebex.techble.global;

public class Define {
    /**
     * Alarm types saved by ShPreferences.setAlram; getAlram falls back to ALRAM_SIREN, value 0,
     * when none is stored.
     */
    public static final int ALRAM_BELL = 1;
    public static final int ALRAM_BIRD = 2;
    public static final int ALRAM_SILENT = 3;
    public static final int ALRAM_SIREN = 0;
    /**
     * CONNECT and READ_BATTERY_LEVEL share 2000, so they cannot both be case labels in one switch.
     */
    public static final int CONNECT = 2000;
    public static final int DELAY_DISCONNECT_UI = 4000;
    public static final int DISCONNECT = 2001;
    public static final int FIND_DEVICE = 1002;
    public static final int FIND_ME = 2002;
    public static final int FIND_PHONE = 2003;
    public static final int FIND_PHONE_CHECK = 3002;
    public static final int IAS_DISCONNECT = 3003;
    public static final int IAS_FIND_ME = 3004;
    public static final int IAS_FIND_ME_COMPLETE = 3006;
    public static final int IAS_NO_ALERT = 3001;
    public static final int INVISIBLE_LAYOUT = 1000;
    public static final int OUT_OF_RANGE = 2005;
    public static final int PRE_PLAY_TIMER = 4;
    public static final int PXP_PROFILE_CONNECTED = 20;
    public static final int PXP_PROFILE_CONNECTING = 22;
    public static final int PXP_PROFILE_DISCONNECTED = 21;
    public static final int READ_BATTERY_LEVEL = 2000;
    /**
     * Values repeat across groups: REQUEST_ENABLE_BT, ALRAM_BIRD and RSSI_VALUE_3 are all 2, so a
     * raw value has no meaning without knowing which group it came from.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int REQUEST_SELECT_DEVICE = 1;
    public static final int RSSI_ALERT = 2004;
    public static final int RSSI_ALERT_CHECK = 3005;
    public static final int RSSI_ALERT_NORMAL = 100;
    public static final int RSSI_ALERT_READY = 101;
    public static final int RSSI_ALERT_START = 102;
    /**
     * Five sensitivity steps numbered 0 to 4; getSensitivity defaults to RSSI_VALUE_4, which is 3.
     */
    public static final int RSSI_VALUE_1 = 0;
    public static final int RSSI_VALUE_2 = 1;
    public static final int RSSI_VALUE_3 = 2;
    public static final int RSSI_VALUE_4 = 3;
    public static final int RSSI_VALUE_5 = 4;
    public static final int STATE_ON = 12;
    public static final int STATE_READY = 10;
    public static final int STATE_TURNING_OFF = 13;
    public static final int VISIVLE_LAYOUT = 1001;
}
