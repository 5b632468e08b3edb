/*
 * Runs as an IntentService that refreshes cached mixes at most once per calendar day and reports
 * the outcome to the ResultReceiver carried in the triggering intent. On Android O and later,
 * onCreate puts the service in the foreground. onHandleIntent builds an ApiHelper from the
 * intent's credentials and calls updateCache. updateCache reads the last-update date from
 * RMRPreferences, asks the API which mixes changed since that date and fetches them. It then sends
 * either a count or an error message back through the receiver.
 */
package com.quamevio.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import com.quamevio.sdk.api.RockerCallback;
import com.quamevio.sdk.api.models.get.MixChecksum;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.preferences.RMRPreferences;
import com.quamevio.sdk.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

import retrofit2.Response;

public class PreloadService extends IntentService {

    public final static String ACTION_UPDATE = "action_update_cache";

    private static final String TAG = PreloadService.class.getSimpleName();

    private ApiHelper mApiHelper;
    private ResultReceiver receiver;
    private NotificationManager notificationManager;

    public PreloadService(){
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O, so the ongoing foreground notification
        // is built only there; on older versions the service runs without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelID = "rmr_sdk";
            String channelName = "rmr_sdk";
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, channelID)
                    .setOngoing(true)
                    .setContentTitle(channelName)
                    .setContentText("")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(1, notification);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents lacking the update action or the receiver extra are dropped silently, since
        // every result path below sends through receiver.
        if(intent != null && ACTION_UPDATE.equals(intent.getAction()) && intent.hasExtra("receiver")) {
            // The helper is built once per service instance, so username and password are taken
            // only from the first qualifying intent while the service stays alive.
            if (mApiHelper == null) {
                mApiHelper = new ApiHelper(intent.getStringExtra("username"), intent.getStringExtra("password"), this);
            }
            receiver = intent.getParcelableExtra("receiver");
            updateCache();
        }
    }

    /**
     * Success and error are told apart by result code and by bundle key: updated_mix_count here,
     * update_error in sendError.
     */
    private void sendSuccessfulResponse(int mixCount){
        Bundle bundle = new Bundle();
        bundle.putInt("updated_mix_count", mixCount);
        receiver.send(4004, bundle);
    }

    private void sendError(String message){
        Bundle bundle = new Bundle();
        bundle.putString("update_error", message);
        receiver.send(4332, bundle);
    }

    private void updateCache(){
        Map<String, String> params = new HashMap<>();
        long lastUpdate = RMRPreferences.getLastUpdateDate(this);
        // A stored value of -1 is treated as never updated: the current time becomes the baseline
        // and zero mixes are reported without calling the API.
        if(lastUpdate == -1){
            RMRPreferences.setLastUpdateDate(this, DateTime.now().getMillis());
            sendSuccessfulResponse(0);
            return;
        }
        DateTime time = new DateTime(lastUpdate);
        params.put("modified_date", time.toString("yyyy-MM-dd"));
        // Compares calendar dates, not elapsed hours. A last update at 23:00 yesterday with a run
        // at 01:00 today gives one day and proceeds. An update at 00:10 today gives zero and
        // returns with a count of zero.
        if(Days.daysBetween(time.toLocalDate(), DateTime.now().toLocalDate()).getDays()<1){
            sendSuccessfulResponse(0);
            return;
        }
        try{
            // mixChecksum returns a Response here, so its result is read directly on this worker
            // thread.
            Response<MixChecksum> response = mApiHelper.mixChecksum(params);
            if(response != null && response.body() != null) {
                List<String> updatedMixes = response.body().getUpdatedMixes();
                String[] mixIds = updatedMixes.toArray(new String[updatedMixes.size()]);
                // Changed mix IDs arrive as strings and are converted to ints before fetching. The
                // stored date advances only in onSuccess, so after an error the next run asks
                // again from the same modified_date.
                mApiHelper.getMix(StringUtil.stringArrayToIntArray(mixIds), new RockerCallback<List<Mix>>() {
                    @Override
                    public void onSuccess(List<Mix> list) {
                        sendSuccessfulResponse(list.size());
                        RMRPreferences.setLastUpdateDate(PreloadService.this, DateTime.now().getMillis());
                    }

                    @Override
                    public void onError(Throwable t) {
                        sendError(t.getMessage());
                    }
                });
            } else {
                // A null response or empty body is reported as zero updates and leaves the stored
                // date unchanged.
                sendSuccessfulResponse(0);
            }
        } catch (Exception ex){
            sendError(ex.getMessage());
        }
    }

}
