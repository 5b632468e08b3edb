package com.pelvera.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A scan-timing state machine driven by timerCallback. In the foreground a service-thread future
 * drives it; in the background an AlarmManager wake-up does. Subclasses supply the durations and
 * the actual start and stop of scanning.
 */
abstract class BleScanCycler implements ActivityLifecycleManager.Listener, IntentHandler {

    private static final String TAG = "BleScanCycler";

    private enum ScanCycleState { NONE, WAITING_FOR_NEXT_CYCLE, SCANNING, RECOVERING }

    private static final class Intents {
        public static final String WAKEUP_IDENTIFIER = "wakeup";
    }

    /**
     * mCyclingEnabled is the requested state and mState is the actual one. timerCallback
     * reconciles the two on its next run.
     */
    private boolean mCyclingEnabled;
    private boolean mCrashResolvingEnabled;
    private boolean mRecoveryNeeded;

    protected Callbacks mCallbacks;

    protected Context mContext;
    protected BeaconTrackingState mBeaconTrackingState;

    // BLE timing, relative to System.nanoTime()
    private long mScanEndTimeNanos;

    // BLE packet parsing
    private BlePacketParser mBlePacketParser;

    // State
    private ScanCycleState mState;

    // Timer
    private PendingIntent mWakeUpOperation;
    private ScheduledFuture<?> mTimerCallbackFuture;

    // State tracking
    private Map<String, Beacon> mMACAddressToBeacon;
    private Map<String, BeaconTelemetry> mMACAddressToOrphanTelemetry;

    // Crash resolvers
    private BluetoothCrashResolver mBluetoothCrashResolver;

    public BleScanCycler(Context context, UUID proximityUUID, BeaconTrackingState beaconTrackingState, Callbacks callbacks) {
        mContext = context;
        mBlePacketParser = new BlePacketParser(proximityUUID);
        mBeaconTrackingState = beaconTrackingState;
        mCallbacks = callbacks;
        mMACAddressToBeacon = new HashMap<>();
        mMACAddressToOrphanTelemetry = new HashMap<>();
        mState = ScanCycleState.NONE;
    }

    public void startCycling() {
        // Set up crash resolvers if desired
        if (mCrashResolvingEnabled && mBluetoothCrashResolver == null) {
            mBluetoothCrashResolver = new BluetoothCrashResolver(mContext);
            mBluetoothCrashResolver.start(new BluetoothCrashResolver.Callbacks() {
                public void recoveryNeeded() {
                    DebugLog.w(TAG, "CrashResolver has reported an imminent or detected crash");
                    mRecoveryNeeded = true;
                    scheduleStateCheck(0);
                }

                public void recoveryComplete() {
                    DebugLog.w(TAG, "CrashResolver has finished recovering");
                    mRecoveryNeeded = false;
                    scheduleStateCheck(0);
                }

                public void unrecoverableStateDetected() {
                    mCallbacks.unrecoverableStateDetected();
                }
            });
        }

        // Update schedule state
        if (mCyclingEnabled)
            DebugLog.e(TAG, "Called startCycling on an already cycling BleScanCycler");
        else {
            mCyclingEnabled = true;
            ActivityLifecycleManager.getInstance().addListener(this);
            // A stop whose last check has not run yet left the handler registered; it is
            // registered once.
            XoneService.getInstance().unregisterIntentHandler(this);
            XoneService.getInstance().registerIntentHandler(this);
            // Scanning does not start here. The zero-delay check lets timerCallback move from NONE
            // into SCANNING.
            scheduleStateCheck(0);
        }
    }

    public void stopCycling() {
        if (!mCyclingEnabled) {
            DebugLog.e(TAG, "Called stopCycling on an already stopped BleScanCycler");
        } else {
            mCyclingEnabled = false;
            ActivityLifecycleManager.getInstance().removeListener(this);
            // Scanning keeps running until the scheduled check sees the flag cleared and stops it.
            // The intent handler stays registered until then, so a wake-up alarm still reaches it.
            scheduleStateCheck(0);
        }
    }

    public interface Callbacks {
        public void scanResultReceived(Beacon beacon, BeaconTelemetry telemetry);
        public void scanCycleCompleted();
        public void unrecoverableStateDetected();
    }

    protected abstract int getScanDurationMilliseconds();
    protected abstract int getBetweenScanDurationMilliseconds();
    protected abstract void startScanning();
    protected abstract void stopScanning();

    /**
     * Packets carrying beacon identity record the MAC-to-beacon mapping. Telemetry-only packets
     * from an unknown MAC are kept as orphans until an identity packet from the same MAC arrives,
     * and are then merged.
     */
    protected void processScanResult(BluetoothDevice device, byte[] scanResult) {
        // Check if cycling is active
        if (!mCyclingEnabled) return;

        // Attempt to parse the packet
        Pair<Beacon, BeaconTelemetry> result = mBlePacketParser.parseBlePacket(scanResult);
        // Packets the parser rejects, or that carry neither identity nor telemetry, are dropped.
        if (result == null || (result.first == null && result.second == null))
            return;

        Beacon beacon = result.first;
        BeaconTelemetry telemetry = result.second;
        String macAddress = device.getAddress();

        if (beacon != null) {
            // If this is a beacon packet, we can use it to uniquely identify the device
            // Make sure we always remember which device is which
            mMACAddressToBeacon.put(macAddress, beacon);
            // Try to resolve orphan data to this beacon
            if (mMACAddressToOrphanTelemetry.containsKey(macAddress)) {
                // We previously did not have the uuid/major/minor information for this device.
                // Get the previous data and use that.
                BeaconTelemetry orphanTelemetry = mMACAddressToOrphanTelemetry.get(macAddress);
                mMACAddressToOrphanTelemetry.remove(macAddress);
                if (telemetry != null)
                    telemetry = orphanTelemetry.update(telemetry);
                else
                    telemetry = orphanTelemetry;
            }
            // Forward the packet to the listener
            mCallbacks.scanResultReceived(beacon, telemetry);
        } else {
            // If we don't have beacon data, it is difficult to know what to do.
            // If we previously decoded a beacon packet for this device, we know which beacon it is,
            // but we don't know exactly which hardware device so we have to be careful about
            // tracking states. If this packet came from a completely different device that we
            // have not seen before, it really is difficult to know what to do with it.
            if (mMACAddressToBeacon.containsKey(macAddress))
                // Forward the packet to the listener
                mCallbacks.scanResultReceived(mMACAddressToBeacon.get(macAddress), telemetry);
            else if (mMACAddressToOrphanTelemetry.containsKey(macAddress))
                mMACAddressToOrphanTelemetry.get(macAddress).update(telemetry);
            else
                mMACAddressToOrphanTelemetry.put(macAddress, telemetry);
        }
    }

    protected void enableCrashResolving() {
        mCrashResolvingEnabled = true;
    }

    protected void notifyCrashResolverOfDevice(BluetoothDevice device) {
        if (mCrashResolvingEnabled) {
            if (mBluetoothCrashResolver == null)
                DebugLog.e(TAG, "Crash reporting enabled but resolver is null");
            else
                mBluetoothCrashResolver.notifyScannedDevice(device);
        }
    }

    protected boolean shouldSubdivideScanCycle() {
        // Set to true if scanning should be restarted periodically within a cycle
        return true;
    }

    private void timerCallback() {
        switch (mState) {
            // Falls through so that scanning starts in this same callback. The later
            // scheduleStateCheck cancels the zero-delay check scheduled here.
            case NONE:
                // Not cycling currently
                if (mCyclingEnabled) {
                    mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                    scheduleStateCheck(0);
                    DebugLog.i(TAG, "Cycling Enabled");
                }
                // fall through
            case WAITING_FOR_NEXT_CYCLE:
                if (mRecoveryNeeded) {
                    DebugLog.i(TAG, "Recovery starting");
                    mBluetoothCrashResolver.startRecovery();
                    mState = ScanCycleState.RECOVERING;
                } else {
                    // Check whether this cycler is enabled
                    if (mCyclingEnabled) {
                        // Start the scan
                        startScanning();
                        // State transition
                        mState = ScanCycleState.SCANNING;
                        long nowNanos = System.nanoTime();
                        // The long multiplier prevents int overflow; 10,000 ms becomes
                        // 10,000,000,000 ns.
                        long scanLengthNanos = getScanDurationMilliseconds() * 1_000_000L;
                        mScanEndTimeNanos = nowNanos + scanLengthNanos;
                        // Schedule a timer callback
                        scheduleStateCheck(getScanWaitingTimeMillseconds());
                        DebugLog.d(TAG, "Starting cycle");
                    } else {
                        mState = ScanCycleState.NONE;
                        XoneService.getInstance().unregisterIntentHandler(this);
                        DebugLog.i(TAG, "Cycling disabled");
                    }
                }
                break;
            case SCANNING:
                if (mRecoveryNeeded) {
                    // The current scan is stopped and its cycle completion reported before the
                    // resolver takes over Bluetooth.
                    stopScanning();
                    finishScanCycle();
                    DebugLog.i(TAG, "Recovery starting");
                    mBluetoothCrashResolver.startRecovery();
                    mState = ScanCycleState.RECOVERING;
                } else if (!mCyclingEnabled) {
                    // Scanning not enabled anymore
                    stopScanning();
                    finishScanCycle();
                    mState = ScanCycleState.NONE;
                    XoneService.getInstance().unregisterIntentHandler(this);
                    DebugLog.i(TAG, "Cycling disabled");
                } else if (System.nanoTime() >= mScanEndTimeNanos) {
                    // Scan end time reached
                    stopScanning();
                    finishScanCycle();
                    mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                    scheduleStateCheck(getBetweenScanDurationMilliseconds());
                    DebugLog.d(TAG, "Ending cycle");
                } else {
                    // Reset the scan time
                    if (shouldSubdivideScanCycle()) {
                        stopScanning();
                        finishScanCycle();
                        startScanning();
                    }
                    scheduleStateCheck(getScanWaitingTimeMillseconds());
                    DebugLog.d(TAG, "Scan end time not reached, will continue scanning");
                }
                break;
            // No check is scheduled while recovering. The resolver's recoveryComplete callback
            // schedules the next one.
            case RECOVERING:
                if (!mRecoveryNeeded) {
                    mState = ScanCycleState.WAITING_FOR_NEXT_CYCLE;
                    scheduleStateCheck(0);
                    DebugLog.i(TAG, "Recovery complete");
                }
                break;
        }
    }

    /**
     * Remaining scan time in ms, never negative. For example, 5.5 s left gives 5500, which is
     * capped to 2000 when subdividing. Past the end time it gives 0.
     */
    private int getScanWaitingTimeMillseconds() {
        long scanEndDelay = System.nanoTime();
        // time left until the scan end, in nanoseconds
        scanEndDelay = mScanEndTimeNanos - scanEndDelay;
        // can't go less than zero
        scanEndDelay = Math.max(scanEndDelay, 0L);
        // convert from nanoseconds to milliseconds
        scanEndDelay /= 1_000_000L;
        // The scan length comes from an int millisecond value, so the remaining time fits in an
        // int.
        int milliseconds = (int)scanEndDelay;
        // When subdividing, restart scanning at least every 2 seconds
        if (shouldSubdivideScanCycle())
            milliseconds = Math.min(2000, milliseconds);
        return milliseconds;
    }

    /**
     * Only one pending check exists at a time. The future is cancelled without interrupting a
     * callback that is already running.
     */
    private void scheduleStateCheck(int milliseconds) {
        // If a timer has been set, cancel it
        if (mTimerCallbackFuture != null) {
            mTimerCallbackFuture.cancel(false);
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // If the app is currently in the background, don't count on a timer
        // Stop any currently schedule timers, and schedule one in the future
        if (XoneService.getInstance().isBackground()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, getWakeUpOperation());
        } else {
            // AlarmManager.set with the same PendingIntent replaces the earlier alarm. Setting it
            // to Long.MAX_VALUE pushes back any background alarm while the future drives timing.
            alarmManager.set(AlarmManager.RTC_WAKEUP, Long.MAX_VALUE, getWakeUpOperation());
            mTimerCallbackFuture = XoneService.runOnServiceThread(new Runnable() {
                public void run() {
                    timerCallback();
                }
            }, milliseconds, TimeUnit.MILLISECONDS);
        }
    }

    private PendingIntent getWakeUpOperation() {
        if (mWakeUpOperation == null) {
            Intent wakeupIntent = new Intent();
            wakeupIntent.setClassName(mContext, XoneService.class.getName());
            wakeupIntent.putExtra(Intents.WAKEUP_IDENTIFIER, true);
            // Built once and reused, so every set() call above targets, and replaces, the same
            // alarm.
            mWakeUpOperation = PendingIntent.getService(mContext, 0, wakeupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mWakeUpOperation;
    }

    private void finishScanCycle() {
        mCallbacks.scanCycleCompleted();
    }

    // IntentHandler
    public void handleIntent(Intent intent) {
        // Only wake-up intents from the alarm advance the state machine. Other intents passed here
        // are ignored.
        if (intent.getBooleanExtra(Intents.WAKEUP_IDENTIFIER, false))
            timerCallback();
    }

    // ActivityLifecycleManager.Listener
    public void onResume(Activity activity) { }
    public void onPause(Activity activity) { }
    public void didEnterForeground() {
        DebugLog.w(TAG, "Entered foreground, reset cycling");
        // Rescheduling right away moves the pending check onto the mechanism that matches the new
        // mode.
        scheduleStateCheck(0);
    }
    public void didEnterBackground() {
        DebugLog.w(TAG, "Entered background, reset cycling");
        scheduleStateCheck(0);
    }
}
