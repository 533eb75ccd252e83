/*
 * Lazily created singleton over one private SharedPreferences file named after the package, with a
 * typed getter and setter per setting. Each setter puts one value through a single shared editor
 * and commits at once, and each getter returns the stored value or a fixed default. The instance
 * can only be built after App.onCreate has set App.m_context; otherwise construction throws.
 */
package com.tornebex.techble.global;

import android.content.Context;
import android.content.SharedPreferences;

public class ShPreferences {
    private static ShPreferences instance;
    private SharedPreferences.Editor m_editor;
    private SharedPreferences m_pref;

    /**
     * Takes its context from the static App field rather than a parameter, so the first
     * getSharedInstance call must come after App.onCreate assigns it.
     */
    private ShPreferences() {
        Context context = App.m_context;
        if (context == null) {
            throw new RuntimeException("ShPreferencesOfNeoMovisk : AppShared context not available");
        }
        // Mode 0 is Context.MODE_PRIVATE, and the file name equals the package name.
        this.m_pref = context.getSharedPreferences(context.getPackageName(), 0);
        // One editor is kept for the instance's lifetime and reused by every setter.
        this.m_editor = this.m_pref.edit();
    }

    public static ShPreferences getSharedInstance() {
        ShPreferences shPreferences;
        // The lock covers both the null check and the creation, so concurrent first calls still
        // build a single instance.
        synchronized (Object.class) {
            if (instance == null) {
                instance = new ShPreferences();
            }
            shPreferences = instance;
        }
        return shPreferences;
    }

    public void setProgress(int nData) {
        this.m_editor.putInt("progress", nData);
        // commit writes synchronously on the calling thread; every setter below repeats this
        // put-then-commit pattern.
        this.m_editor.commit();
    }

    public int getProgress() {
        // Returns 100 until a value has been stored.
        return this.m_pref.getInt("progress", 100);
    }

    public void setVibOnOff(boolean bData) {
        this.m_editor.putBoolean("Vibration", bData);
        this.m_editor.commit();
    }

    public boolean isVibOnOff() {
        return this.m_pref.getBoolean("Vibration", false);
    }

    public void setSensitivityOnOff(boolean bData) {
        this.m_editor.putBoolean("SensitivityOnOff", bData);
        this.m_editor.commit();
    }

    public boolean isSensitivityOnOff() {
        return this.m_pref.getBoolean("SensitivityOnOff", false);
    }

    public void setLEDeviceAddress(String Data) {
        this.m_editor.putString("DeviceAddress", Data);
        this.m_editor.commit();
    }

    public String getLEDeviceAddress() {
        // Null means no device address has been saved yet.
        return this.m_pref.getString("DeviceAddress", null);
    }

    public void setAutoOnOff(boolean bData) {
        this.m_editor.putBoolean("AutoConnect", bData);
        this.m_editor.commit();
    }

    public boolean isAutoOnOff() {
        // Unlike the other flags here, auto-connect defaults to true.
        return this.m_pref.getBoolean("AutoConnect", true);
    }

    /**
     * The device address itself is the key, so each address gets its own entry in the same file as
     * the fixed-name settings.
     */
    public void setDeviceName(String DeviceAddr, String bData) {
        this.m_editor.putString(DeviceAddr, bData);
        this.m_editor.commit();
    }

    public String getDeviceName(String DeviceAddr) {
        return this.m_pref.getString(DeviceAddr, null);
    }

    public void setSensitivity(int nData) {
        this.m_editor.putInt("Sensitivity", nData);
        this.m_editor.commit();
    }

    public int getSensitivity() {
        // Defaults to RSSI_VALUE_4, which is 3 on the 0 to 4 scale.
        return this.m_pref.getInt("Sensitivity", Define.RSSI_VALUE_4);
    }

    public void setTestMode(boolean nData) {
        this.m_editor.putBoolean("TestMode", nData);
        this.m_editor.commit();
    }

    public boolean getTestMode() {
        return this.m_pref.getBoolean("TestMode", false);
    }

    public void setRssiCycle(int nData) {
        this.m_editor.putInt("RssiCycle", nData);
        this.m_editor.commit();
    }

    public int getRssiCycle() {
        return this.m_pref.getInt("RssiCycle", 1000);
    }

    public void setRssiAve(int nData) {
        this.m_editor.putInt("RssiAve", nData);
        this.m_editor.commit();
    }

    public int getRssiAve() {
        return this.m_pref.getInt("RssiAve", 1000);
    }

    public void setBatCycle(int nData) {
        this.m_editor.putInt("BatCycle", nData);
        this.m_editor.commit();
    }

    public int getBatCycle() {
        // Defaults to 1800000, which is 1800 times the 1000 default of the RSSI and alert cycles.
        return this.m_pref.getInt("BatCycle", 1800000);
    }

    public void setAlertCycle(int nData) {
        this.m_editor.putInt("AlertCycle", nData);
        this.m_editor.commit();
    }

    public int getAlertCycle() {
        return this.m_pref.getInt("AlertCycle", 1000);
    }

    public void setAlertCount(int nData) {
        this.m_editor.putInt("AlertCount", nData);
        this.m_editor.commit();
    }

    public int getAlertCount() {
        // Defaults to 30, while the no-alert count below defaults to 5.
        return this.m_pref.getInt("AlertCount", 30);
    }

    public void setNoAlertCycle(int nData) {
        this.m_editor.putInt("NoAlertCycle", nData);
        this.m_editor.commit();
    }

    public int getNoAlertCycle() {
        return this.m_pref.getInt("NoAlertCycle", 1000);
    }

    public void setNoAlertCount(int nData) {
        this.m_editor.putInt("NoAlertCount", nData);
        this.m_editor.commit();
    }

    public int getNoAlertCount() {
        return this.m_pref.getInt("NoAlertCount", 5);
    }

    public void setAlram(int nData) {
        this.m_editor.putInt("alram", nData);
        this.m_editor.commit();
    }

    public int getAlram() {
        // Defaults to ALRAM_SIREN, which is 0.
        return this.m_pref.getInt("alram", Define.ALRAM_SIREN);
    }
}
