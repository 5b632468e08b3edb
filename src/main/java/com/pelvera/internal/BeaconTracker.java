/*
 * Tracks which beacons are in range by taking parsed scan results from a BleScanCycler picked by
 * OS version. It reports an enter on a beacon's first sighting and an exit when a finished scan
 * cycle finds it unseen for longer than the configured threshold. Scanning runs only while
 * Bluetooth is on and the config's bluetoothEnabled value is not "off", so Bluetooth callbacks and
 * config changes start or stop it. A battery receiver keeps level and plugged state, which the
 * cycler reads with the inside map through BeaconTrackingState. start must run before stop or any
 * callback.
 */
package com.pelvera.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.pelvera.internal.utilities.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconTracker implements BeaconTrackingState, BluetoothStateMonitor.Listener, ConfigManager.ConfigListener {

    private final static String TAG = "BeaconTracker";

    // Constructed variables
    private Context mContext;
    private Listener mListener;

    // Modes of operation
    private boolean mEnabled;
    /**
     * Set from config in start and onChange; together with mBluetoothEnabled it decides whether
     * cycling runs.
     */
    private boolean mDeviceEnabled;
    /**
     * Kept in sync by bluetoothTurnedOn/Off so each path knows whether the other condition alone
     * blocks scanning.
     */
    private boolean mBluetoothEnabled;

    // Power variables
    private int mDeviceBatteryLevel;
    private boolean mDevicePluggedIn;
    private BroadcastReceiver mPowerStatusReceiver;

    // BLE Scanning
    private BleScanCycler mBleScanCycler;

    // State variables
    private Map<Beacon, BeaconStatus> mBeaconToStatus;
    /**
     * Holds the same keys as mBeaconToStatus: enterBeacon adds both and exitBeacon removes both.
     */
    private Map<Beacon, BeaconTelemetry> mBeaconToTelemetry;

    /**
     * Battery state defaults to full and unplugged until the first battery broadcast arrives.
     */
    public BeaconTracker(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        mDeviceBatteryLevel = 100;
        mDevicePluggedIn = false;
    }

    public void start(UUID proximityUUID) {
        mBeaconToStatus = new HashMap<>();
        mBeaconToTelemetry = new HashMap<>();
        mPowerStatusReceiver = getPowerStatusReceiver();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
        // right away instead of waiting for a change.
        mContext.registerReceiver(mPowerStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mBleScanCycler = getScanCycler(proximityUUID);
        mBluetoothEnabled = BluetoothStateMonitor.getInstance().isBluetoothOn();
        mDeviceEnabled = getDeviceEnabled();

        // If BLE has been disabled on this device, send a TrackedEvent letting us know
        if(!mDeviceEnabled) {
            Log.w(TAG, "Xone BLE disabled for device");
            new TrackedEvent("deviceBleDisable").record();
        }

        ConfigManager.getInstance().addListener(this);
        BluetoothStateMonitor.getInstance().addListener(this);

        if (mBluetoothEnabled && mDeviceEnabled)
            startCycling();
        // Set only after everything is wired up; scan callbacks that arrive earlier are dropped by
        // their mEnabled checks.
        mEnabled = true;
    }

    public void stop() {
        if (!mEnabled)
            return;
        BluetoothStateMonitor.getInstance().removeListener(this);
        ConfigManager.getInstance().removeListener(this);
        // Exits are reported to the listener here while the maps still exist, so this must come
        // before they are nulled.
        stopCycling();
        mBleScanCycler = null;
        mContext.unregisterReceiver(mPowerStatusReceiver);
        mPowerStatusReceiver = null;
        mBeaconToStatus = null;
        mEnabled = false;
    }

    public interface Listener {
        void enteredBeacon(Beacon beacon, BeaconTelemetry telemetry);
        void exitedBeacon(Beacon beacon, BeaconTelemetry telemetry);
    }

    public void onChange(ConfigManager manager, ConfigManager oldInstance) {
        // Turn cycling on or off when the device specific enabled setting in the config changes
        boolean deviceEnabled = getDeviceEnabled();

        // Only do work when it changes, not every time we receive a config update
        if(deviceEnabled != mDeviceEnabled) {
            // Only this branch changes mDeviceEnabled, so a disable arriving while Bluetooth is
            // off just records the flag; cycling was already stopped by bluetoothTurnedOff.
            Log.w(TAG, "Xone Bluetooth device specific enabled has changed: " + deviceEnabled);
            mDeviceEnabled = deviceEnabled;
            String eventType;
            if(mDeviceEnabled) {
                eventType = "deviceBleEnable";
            } else {
                eventType = "deviceBleDisable";
            }

            new TrackedEvent(eventType).record();

            // Enabling while Bluetooth is off starts nothing here; bluetoothTurnedOn starts
            // cycling later because mDeviceEnabled is now true.
            if(mDeviceEnabled && mBluetoothEnabled) {
                startCycling();
            }
            else if(!mDeviceEnabled && mBluetoothEnabled) {
                stopCycling();
            }
        }
    }

    public void bluetoothTurnedOn() {
        DebugLog.w(TAG, "BT turned on, starting cycling");
        mBluetoothEnabled = true;
        if (mDeviceEnabled)
            startCycling();
    }

    public void bluetoothTurnedOff() {
        DebugLog.w(TAG, "BT turned off, stopping cycling");
        // Cycling only runs when the device setting is on, so there is nothing to stop otherwise.
        if (mDeviceEnabled)
            stopCycling();
        mBluetoothEnabled = false;
    }

    // BeaconTrackingState
    public int getPower() { return mDeviceBatteryLevel; }
    public boolean getPluggedIn() { return mDevicePluggedIn; }
    public Map<Beacon, BeaconStatus> getBeaconsInside() { return mBeaconToStatus; }

    private void startCycling(){
        mBleScanCycler.startCycling();
    }

    private void stopCycling(){
        mBleScanCycler.stopCycling();
        // Clear states
        for (Beacon beacon : new ArrayList<>(mBeaconToStatus.keySet())) {
            exitBeacon(beacon);
        }
    }

    private BroadcastReceiver getPowerStatusReceiver(){
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (level != -1) {
                    // Battery level as a percentage
                    mDeviceBatteryLevel = level * 100 / scale;
                }
                // Any nonzero extra counts as plugged in, including the -1 default used when the
                // extra is absent.
                mDevicePluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
            }
        };
        return receiver;
    }

    private BleScanCycler getScanCycler(UUID proximityUUID){
        BleScanCycler.Callbacks callbacks = new BleScanCycler.Callbacks() {
            @Override
            public void scanResultReceived(Beacon beacon, BeaconTelemetry telemetry) {
                // Handle data coming from BLE cycle
                // Ignore results once tracking has been stopped
                if (!mEnabled)
                    return;
                if (!mBeaconToStatus.containsKey(beacon))
                    enterBeacon(beacon, telemetry);
                else {
                    // A known beacon only has its last-seen time refreshed and its stored
                    // telemetry merged; no new enter is sent.
                    mBeaconToStatus.get(beacon).setLastSeenTimeNanos(System.nanoTime());
                    mBeaconToTelemetry.get(beacon).update(telemetry);
                }
            }

            @Override
            public void scanCycleCompleted() {
                // Ignore cycle completion once tracking has been stopped
                if (!mEnabled)
                    return;
                reportExitedBeacons();
            }

            @Override
            public void unrecoverableStateDetected() {
                // Disable tracking so the bluetooth stack is not flooded with requests
                DebugLog.e(TAG, "Bluetooth crashing excessively, disabling beacon tracking");
                new TrackedEvent("excessiveBluetoothCrashing").record();
                // stop reports exits for every tracked beacon and unregisters all listeners and
                // the receiver.
                stop();
            }
        };

        // Older devices use the KitKat scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new LollipopBleScanCycler(mContext, proximityUUID, this, callbacks);
        return new KitKatBleScanCycler(mContext, proximityUUID, this, callbacks);
    }

    // Make publically available to check if device specifically is enabled in configuration
    public boolean getDeviceEnabled() {
        // Any value other than exactly "off" counts as enabled.
        return !ConfigManager.getInstance().bluetoothEnabled.equals("off");
    }

    private void reportExitedBeacons() {
        // See if any beacons have not been seen recently, and report exits for them
        List<Beacon> beaconsToExit = new ArrayList<>();
        for (Map.Entry<Beacon, BeaconStatus> pair : mBeaconToStatus.entrySet()) {
            BeaconStatus status = pair.getValue();
            // The long multiplier keeps the conversion in 64-bit arithmetic; with a 10 s threshold
            // a beacon last seen 12 s ago (12e9 ns > 10e9 ns) is exited.
            if (System.nanoTime() - status.getLastSeenTimeNanos() > ConfigManager.getInstance().beaconExitThresholdSeconds * 1000000000L)
                beaconsToExit.add(pair.getKey());
        }
        // Exits run after the scan so the map is not changed while its entry set is being
        // iterated.
        for (Beacon beacon : beaconsToExit) {
            exitBeacon(beacon);
        }
    }

    private void enterBeacon(Beacon beacon, BeaconTelemetry telemetry){
        // Update the list of beacons we are currently in
        BeaconStatus status = new BeaconStatus(System.nanoTime());
        mBeaconToStatus.put(beacon, status);
        mBeaconToTelemetry.put(beacon, telemetry);
        // Notify listener
        if (mListener != null)
            mListener.enteredBeacon(beacon, mBeaconToTelemetry.get(beacon));
    }

    /**
     * The listener is called before the removals so it still receives the beacon's telemetry.
     */
    private void exitBeacon(Beacon beacon){
        // Notify listener
        if (mListener != null)
            mListener.exitedBeacon(beacon, mBeaconToTelemetry.get(beacon));
        // Update state
        mBeaconToTelemetry.remove(beacon);
        mBeaconToStatus.remove(beacon);
    }
}
