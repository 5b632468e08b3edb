/*
 * Application base for the running apps. It keeps a static reference to itself and lazily creates
 * the shared managers that other classes reach through getApplication(). At startup it prepares
 * the notification channels and the WebView data directory. Several managers are hooked into
 * activity lifecycle callbacks, and foreground and background changes are logged and forwarded to
 * native code. Subclasses supply the analytics, sharing and rating values through the abstract
 * methods.
 */
package com.ralvenix.common.running;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.com.sjl.util.Foreground;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvenix.ad.RAdvert;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.data.RemoteDataManager;
import com.ralvenix.inapp.PurchaseManager;
import com.ralvenix.inapp.PurchaseManager2;
import com.ralvenix.running_common.R;
import com.ralvenix.utils.BackendForNativeCode;
import com.ralvenix.utils.LocaleManager;
import com.ralvenix.utils.PlatformUtils;
import com.ralvenix.utils.RemoteLog;
import com.ralvenix.utils.SoundsAndroid;
import com.ralvenix.utils.TrainingKeeper;
import com.johnhiott.darkskyandroidlib.ForecastApi;
import com.quamevio.RMRConnector;

public  abstract class RunningApp extends MultiDexApplication implements Foreground.Listener {
    /**
     * Set in onCreate and cleared in onTerminate, so getApplication() returns null outside that
     * span.
     */
    private static RunningApp mContext;

    private RMRConnector rmrConnector;
    private RAdvert rAdvert;
    private SoundsAndroid rSoundManager;
    private RemoteDataManager remoteDataManager;
    private TrainingKeeper trainingKeeper;

    public static boolean isRunningNow = false;

    /**
     * Quiet channel used by the player's ongoing notification; the noisy channel is created with
     * high importance.
     */
    public static final String NOTIFY_CHANNEL_ID = "com.ralvenix.running";
    public static final String NOISY_NOTIFY_CHANNEL_ID = "com.ralvenix.running.noisy";

    private PurchaseManager purchaseManager;

    public abstract String getFacebookAppId();
    public abstract FirebaseAnalytics getFirebaseAnalytics();
    public abstract AppEventsLogger getFacebookLogger();
    public abstract String getUrlForAppSharingInFacebook();
    public abstract String getUrlForAppSharingInTwitter();
    public abstract String getMessageIdForRateTheAppDialog();

    @Override
    public void onLowMemory() {
        // RemoteLog may throw IllegalStateException; catching it ensures the superclass call still
        // runs. The same holds in onTrimMemory.
        try {
            RemoteLog.log("Low memory");
        } catch (IllegalStateException e){
                Log.wtf(TAG, e);
        }
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            RemoteLog.setString("Memory State", "Level:" + level);
        } catch (IllegalStateException e){
            Log.wtf(TAG, e);
        }
        super.onTrimMemory(level);
    }

    static {
        // Runs when the class loads, before onCreate, so the native game library is loaded before
        // any component can call into it.
        System.loadLibrary("game");
    }

    public static RunningApp getApplication() {
        return mContext;
    }

    /**
     * Casts the activity's application, so this overload works even when mContext is not set.
     */
    public static RunningApp getApplication(Activity context) {
        return (RunningApp) context.getApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

        AppConfiguration.init();

        PurchaseManager2.instance().init();


        // From Android P, processes of one app may not share a WebView data directory, so each
        // process gets a suffix from its own process name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix("verv_"+
                    Application.getProcessName());
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The first channel has no sound or vibration;
        // creating a channel that already exists only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFY_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationChannel =
                    new NotificationChannel(NOISY_NOTIFY_CHANNEL_ID, "Running notifications", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Registers this app for foreground and background callbacks, which arrive in
        // onBecameForeground and onBecameBackground.
        Foreground.get(this).addListener(this);

        ForecastApi.create("YOUR_DARKSKY_API_KEY");

        // Calling these getters here creates the three managers eagerly, so they observe every
        // activity from the first one.
        registerActivityLifecycleCallbacks(getRAdvert());
        registerActivityLifecycleCallbacks(getPurchaseManager());
        registerActivityLifecycleCallbacks(getRemoteDataManager());
    }

    public boolean isBackground() {
        return Foreground.get(this).isBackground();
    }

    @Override
    public void onTerminate() {
        mContext = null;
        getSoundManager().invalidate();
        super.onTerminate();
    }

    private static final String TAG = "RunningApp";

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the locale from LocaleManager before any resources are
        // read, and MultiDex is installed as early as possible.
        super.attachBaseContext(LocaleManager.onAttach(base));
        MultiDex.install(this);
    }

    /**
     * The getters are synchronized, so concurrent first calls still create a single instance. The
     * connector is registered for lifecycle callbacks only when it is created.
     */
    public synchronized RMRConnector getRmrConnector() {
        if (rmrConnector == null) {
            rmrConnector = new RMRConnector(this);
            registerActivityLifecycleCallbacks(rmrConnector);
        }
        return rmrConnector;
    }

    public synchronized RAdvert getRAdvert() {
        if (rAdvert == null) {
            rAdvert = new RAdvert();
        }
        return rAdvert;
    }

    public synchronized SoundsAndroid getSoundManager() {
        if (rSoundManager == null) {
            rSoundManager = new SoundsAndroid(getApplicationContext());
        }
        return rSoundManager;
    }

    public synchronized RemoteDataManager getRemoteDataManager() {
        if (remoteDataManager == null) {
            remoteDataManager = new RemoteDataManager();
        }
        return remoteDataManager;
    }

    public synchronized PurchaseManager getPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = new PurchaseManager(this);
        }
        return purchaseManager;
    }

    public synchronized TrainingKeeper getTrainingKeeper() {
        if (trainingKeeper == null) {
            trainingKeeper = new TrainingKeeper(this);
        }
        return trainingKeeper;
    }

    @Override
    public void onBecameForeground() {
        RemoteLog.setString("App state","Foreground");
        // The native hook is handed to BackendForNativeCode for execution instead of being called
        // directly here.
        BackendForNativeCode.execNativeMethod(
                PlatformUtils::onApplicationWillEnterForeground);
    }

    @Override
    public void onBecameBackground() {
        RemoteLog.setString("App state","Background");
        BackendForNativeCode.execNativeMethod(
                PlatformUtils::onApplicationDidEnterBackground);
    }
}
