/*
 * Foreground service that runs two jobs from a one-second Timer tick, both steered through flags
 * in "SharedPrefFile". While either camera auto-backup flag is "ON", it counts ticks. After 61
 * such ticks it has MainActivity.AsyncAll built and executed on the main thread with the flags and
 * account values. While the private-access lock flag is "1", it counts down from
 * privateAccessLockTime, publishing the remaining count, and clears the flag at zero.
 * onStartCommand starts the timer; onDestroy stops it and broadcasts to Restarter.
 */
package com.melroto.phonecloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
    /**
     * Counts ticks seen while at least one auto-backup flag is ON. It resets to 0 only after
     * passing 60, so OFF ticks pause it rather than clear it.
     */
    public int counter = 0;
    Boolean isExecutedByService = true;
    private Timer timer;
    private TimerTask timerTask;
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;

    int backupFrequency = 3600;

    /**
     * Countdown length in ticks, which is seconds at one tick per second. counterAccessLock also
     * restarts from this value after reaching zero.
     */
    static int privateAccessLockTime = 600;
    public int counterAccessLock = privateAccessLockTime;

    // Variables
    String username;
    String str_Package;
    String str_Used;

    String isAutoBackup_CameraImages;
    String isAutoBackup_CameraVideos;

    String autoBackupSelected_Images;
    String autoBackupSelected_Videos;

    String isRunning_ftp_UPLOAD_CameraImage_Service;
    String isRunning_ftp_UPLOAD_CameraVideo_Service;

    //zzz privateAccess
    String privateAccessLock;

//zzz Override Method
    @Override
    public void onCreate() {
        super.onCreate();

        // From O on, a channel notification is built; below O startForeground gets a bare
        // Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }

        // zzz Initializing Shared Preferences
        sharedPrefEditor = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);

        // zzz getting required data from Shared Preferences
        username = sharedPref.getString("SharedPref_username", "");
        str_Package = sharedPref.getString("SharedPref_str_Package", "");
        str_Used = sharedPref.getString("SharedPref_str_Used", "");

        Log.v("myTAG", "zzz_service_privateAccessLockTime: " + privateAccessLockTime);
    }

    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "example.permanence";
        String channelName = "Background Service";

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        startForeground(2, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startTimer();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // runs again then, which restarts the timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks before the service goes away, then sends an explicit
        // "restartservice" broadcast to Restarter.
        stoptimertask();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("restartservice");
        broadcastIntent.setClass(this, Restarter.class);
        this.sendBroadcast(broadcastIntent);
    }

    // zzz Service Functions
    public void startTimer() {
        // Fires first after 1 s and then every 1 s on the Timer's own thread. Every tick re-reads
        // the flags, so a toggle changed elsewhere takes effect within a second.
        // A timer left from an earlier start command is cancelled, so only one ticks.
        stoptimertask();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // zzz getting required data from Shared Preferences
                isAutoBackup_CameraImages = sharedPref.getString("SharedPref_isAutoBackup_CameraImages", "");
                isAutoBackup_CameraVideos = sharedPref.getString("SharedPref_isAutoBackup_CameraVideos", "");
                isRunning_ftp_UPLOAD_CameraImage_Service = sharedPref.getString("SharedPref_isRunning_ftp_UPLOAD_CameraImage_Service", "");
                isRunning_ftp_UPLOAD_CameraVideo_Service = sharedPref.getString("SharedPref_isRunning_ftp_UPLOAD_CameraVideo_Service", "");
                privateAccessLock = sharedPref.getString("SharedPref_privateAccessLock", "");


                if ((isAutoBackup_CameraImages.equals("ON")) || (isAutoBackup_CameraVideos.equals("ON"))) {
                    // Each flag maps to "1" or "0" for AsyncAll. For example, images ON and videos
                    // OFF give "1" and "0".
                    if (isAutoBackup_CameraImages.equals("ON")) {
                        autoBackupSelected_Images = "1";
                    } else {
                        autoBackupSelected_Images = "0";
                    }

                    if (isAutoBackup_CameraVideos.equals("ON")) {
                        autoBackupSelected_Videos = "1";
                    } else {
                        autoBackupSelected_Videos = "0";
                    }

                    counter++;
                }

                // Example: with a flag ON from the start, ticks 1 to 61 raise counter to 61. The
                // job fires on tick 61, about a minute in, and counter restarts at 0.
                if (counter > 60) {
                    counter = 0;
                    Handler handlerLooperMain_zzz = new Handler(Looper.getMainLooper());
                    handlerLooperMain_zzz.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    // Posting through the main looper from a short thread means AsyncAll is built
                    // and executed on the main thread, not on the Timer thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Looper looperMain = Looper.getMainLooper();
                            Handler handlerLooperMain = new Handler(looperMain);
                            handlerLooperMain.post(new Runnable() {
                                public void run() {
                                    MainActivity mainActivity = new MainActivity();
                                    mainActivity.new AsyncAll(getApplicationContext(), isExecutedByService, autoBackupSelected_Images, autoBackupSelected_Videos, username, str_Package, str_Used, isRunning_ftp_UPLOAD_CameraImage_Service, isRunning_ftp_UPLOAD_CameraVideo_Service).execute();
                                }
                            });
                        }
                    };
                    thread.start();
                }

                // Example: with the lock at "1" from the start, tick 1 publishes "600" and leaves
                // 599. Tick 600 publishes "1" and drops the count to 0. It then publishes "0",
                // sets the lock to "0" and restores 600, so the lock lasts 600 ticks.
                if (privateAccessLock.equals("1")) {
                    sharedPrefEditor.putString("SharedPref_privateAccessLockTime", counterAccessLock + "");
                    sharedPrefEditor.apply();

                    counterAccessLock--;

                    if (counterAccessLock == 0) {
                        sharedPrefEditor.putString("SharedPref_privateAccessLockTime", counterAccessLock + "");
                        sharedPrefEditor.putString("SharedPref_privateAccessLock", "0");
                        sharedPrefEditor.apply();

                        counterAccessLock = privateAccessLockTime;
                    }
                }

            }
        };

        //schedule the timer, to wake up every 1 second
        timer.schedule(timerTask, 1000, 1000); //1000 ms = 1 second
    }

    /**
     * Nulling the field makes repeat calls do nothing. cancel stops future ticks but does not
     * interrupt a tick already running.
     */
    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
