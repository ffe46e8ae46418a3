/*
 * Keeps process-wide app state in one Application subclass: city, alarm, volume, duration, key,
 * remote style, bed, unit and connection flags, chosen view, selected locations and a MainActivity
 * reference, each with a getter and setter pair. Nothing here loads or saves values, and onCreate
 * only runs the superclass setup. Every field therefore starts at its Java default (null, 0, 0.0f
 * or false) until some caller sets it. The fields are plain and unsynchronized.
 */
package com.galrotec.blue.util;

import android.app.Application;

import com.galrotec.blue.activity.MainActivity;
import com.galrotec.blue.model.LocationCondition;

import java.util.ArrayList;

public class App extends Application {

    /**
     * Stored as given; nothing here checks it against the REMOTE_ strings in Constants.
     */
    private String remoteStyle;
    private int curKey;
    private int duration;
    private float volume;


    private int curAlarmId;
    private int curCityId;                  // 城市代码
    private String curCityName;
    private String connectedAddress;
    private boolean isAutoConnect;
    private boolean isBroadcast;
    private boolean isFeedBack;
    private boolean isFahrenheit;
    /**
     * Holds whatever string the setter received; nothing here limits it to the LAYOUT_ values in
     * Constants.
     */
    private String viewSelection;
    private boolean isBle;
    /**
     * Stored by reference: the setter keeps the caller's list and the getter returns that same
     * list, so an edit on either side changes the shared state. It is null until set.
     */
    private ArrayList<LocationCondition> selectedLocation;
    private String selectBed;

    /**
     * The Application keeps this activity reference until setMainActivity replaces it, for example
     * with null.
     */
    private MainActivity mainActivity;

    public int getCurCityId() {
        return curCityId;
    }

    public void setCurCityId(int curCityId) {
        this.curCityId = curCityId;
    }


    public String getCurCityName() {
        return curCityName;
    }

    public void setCurCityName(String curCityName) {
        this.curCityName = curCityName;
    }


    public int getCurKey() {
        return curKey;
    }

    public void setCurKey(int curKey) {
        this.curKey = curKey;
    }


    public boolean isFeedBack() {
        return isFeedBack;
    }

    public void setFeedBack(boolean feedBack) {
        isFeedBack = feedBack;
    }

    public String getConnectedAddress() {
        return connectedAddress;
    }

    public void setConnectedAddress(String connectedAddress) {
        this.connectedAddress = connectedAddress;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public void setBroadcast(boolean broadcast) {
        isBroadcast = broadcast;
    }

    public String getViewSelection() {
        return viewSelection;
    }

    public void setViewSelection(String viewSelection) {
        this.viewSelection = viewSelection;
    }

    /**
     * No field is restored here, so a read before any setter runs returns the default.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        isAutoConnect = autoConnect;
    }

    public boolean isBle() {
        return isBle;
    }

    public void setBle(boolean ble) {
        isBle = ble;
    }

    public boolean isFahrenheit() {
        return isFahrenheit;
    }

    public void setFahrenheit(boolean fahrenheit) {
        isFahrenheit = fahrenheit;
    }

    public ArrayList<LocationCondition> getSelectedLocation() {
        return selectedLocation;
    }

    public void setSelectedLocation(ArrayList<LocationCondition> selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getCurAlarmId() {
        return curAlarmId;
    }

    public void setCurAlarmId(int curAlarmId) {
        this.curAlarmId = curAlarmId;
    }

    public String getRemoteStyle() {
        return remoteStyle;
    }

    public void setRemoteStyle(String remoteStyle) {
        this.remoteStyle = remoteStyle;
    }

    public String getSelectBed() {
        return selectBed;
    }

    public void setSelectBed(String selectBed) {
        this.selectBed = selectBed;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
