/*
 * Runs the radio stream in a background Service that wraps the PlayerManager singleton. It turns
 * player and recorder callbacks into app-wide broadcast messages through AppUtility. Each start
 * command (re)starts playback from the shared static url and registers a call-state listener that
 * pauses playback when a call rings or is answered and restarts it when the line goes idle.
 * Notification buttons reach it through the static AudioPlayerBroadcastReceiver, which uses the
 * static playerService reference, so the service must have received a start command before those
 * buttons work. UI components bind through LocalBinder to call its methods directly.
 */
package com.tt.inovanex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tt.inovanex.interfaces.MediaRecorderListener;
import com.tt.inovanex.interfaces.PlayerListener;
import com.tt.inovanex.utils.AppUtility;

public class PlayerService extends Service {

    public PlayerManager mPlayerManager;
    private final String TAG = getClass().getSimpleName();
    /**
     * Assigned in onStartCommand and read by the static receiver, which has no other way to reach
     * the running service.
     */
    private static PlayerService playerService;
    /**
     * Static, so it is shared across listener and service instances; it starts at idle so that a
     * first idle report does nothing.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private final IBinder mBinder = new LocalBinder();
    private MyPhoneStateListener phoneStateListener;
    /**
     * Static and shared by every instance; setUrl writes this same field, and startPlayer reads
     * it.
     */
    static String url = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command restarts the player; the phone listener is registered once.
        // START_STICKY asks the system to recreate the service after it is killed.
        startPlayer();
        initializePhoneStateListener();
        playerService = this;

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Service is destroyed this method is called
     */
    @Override
    public void onDestroy() {
        // Passing true also removes any foreground notification.
        stopForeground(true);
        if (phoneStateListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private void updateNotificationWhenPlayerPlaying() {
    }

    private void updateNotificationWhenPlayerPaused() {
    }


    /**
     * Start ExoPlayer with the current url
     */
    public void startPlayer() {
        // With no url set, it only reports a stop so listeners can reset their UI; mPlayerManager
        // stays as it was.
        if (url.equals("") ) {
            AppUtility.sendBroadCastMessages(getApplicationContext(), "onPlayerStop");
        } else {

            mPlayerManager = PlayerManager.getInstance();
            // Each player callback becomes a broadcast keyed by its event name, for example
            // "onStartPlaying" or "onPlayerError".
            mPlayerManager.startExoPlayer(getApplicationContext(), url, new PlayerListener() {
                @Override
                public void onStartPlaying() {
                    AppUtility.sendBroadCastMessages(getApplicationContext(), "onStartPlaying");
                    updateNotificationWhenPlayerPlaying();
                }

                @Override
                public void onPlayerPause() {
                    AppUtility.sendBroadCastMessages(getApplicationContext(), "onPlayerPause");
                    updateNotificationWhenPlayerPaused();
                }

                @Override
                public void onPlayerStop() {
                    AppUtility.sendBroadCastMessages(getApplicationContext(), "onPlayerStop");
                }

                @Override
                public void onPlayerError() {
                    Log.e("ExoPlayerTesting", "PlayerService -> onPlayerError");
                    AppUtility.sendBroadCastMessages(getApplicationContext(), "onPlayerError");
                }
            });
        }
    }


    /**
     * Pause currently playing stream
     */
    public void pausePlayer() {
        // mPlayerManager is set only in startPlayer with a non-empty url; until then this,
        // stopPlayer, startRecording, stopRecording and isRecorderOn do nothing.
        if (mPlayerManager != null)
            mPlayerManager.pauseExoPlayer();

    }


    public void resumePlayerWhenNetConnectionAvailable() {
        // Guarded because this can be called before any stream has started.
        if (mPlayerManager != null) {
            mPlayerManager.resumeExoPlayerWhenNetConnectionAvailable(getApplicationContext());
        }
    }


    /**
     * Stop currently playing InternetRadio
     */
    public void stopPlayer() {
        if (mPlayerManager != null)
            mPlayerManager.stopExoPlayer();
    }


    /**
     * Get Status whether Playing InternetRadio or Not
     */
    public boolean isPlayerPlaying() {
        // Reports false when no stream has ever been started.
        return mPlayerManager != null && mPlayerManager.isExoPlayerPlaying();
    }

    // Recording music
    public void startRecording(String recordingFilePath) {
        // The recorder's start, stop and error events are broadcast the same way as the player
        // events.
        if (mPlayerManager != null)
            mPlayerManager.startMediaRecorder(recordingFilePath, new MediaRecorderListener() {
            @Override
            public void onRecordingStart() {
                AppUtility.sendBroadCastMessages(getApplicationContext(), "onStartRecording");
            }

            @Override
            public void onRecordingStop() {
                AppUtility.sendBroadCastMessages(getApplicationContext(), "onStopRecording");
            }

            @Override
            public void onRecordingError() {
                AppUtility.sendBroadCastMessages(getApplicationContext(), "onRecordingError");
            }
        });
    }

    public void stopRecording() {
        if (mPlayerManager != null)
            mPlayerManager.stopMediaRecorder();
    }

    public boolean isRecorderOn() {
        return mPlayerManager != null && mPlayerManager.isMediaRecorderOn();
    }

    /**
     * Player Notification BroadCast receiver
     */
    public static class AudioPlayerBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // Action names are the app package name followed by the given suffix, so they match
            // the names built for the notification buttons through getAction.
            if (actionName.equals(getAction(".ACTION_PLAY"))){
                playerService.startPlayer();// Start Player
            }else if (actionName.equals(getAction(".ACTION_PAUSE"))){
                playerService.pausePlayer();// Pause Player
            }else if (actionName.equals(getAction(".ACTION_STOP"))){
                playerService.stopPlayer();// Stop Player
                // The stop button ends playback and also stops the service.
                playerService.stopSelf();// Stop Self Service
            }
        }
    }



    /**
     * Get Action For Notification buttons of player
     */
    public static String getAction(String actionName){
        return MyApplication.getAppContext().getPackageName()+actionName;
    }

    /**
     * Register Phone Call State Listener for Pausing music, when call comes and resuming when call ends
     */
    private void initializePhoneStateListener() {
        if (phoneStateListener != null)
            return;
        phoneStateListener = new MyPhoneStateListener();
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    //Phone Call Listeners
    public class MyPhoneStateListener extends PhoneStateListener {


        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Repeated reports of the same state are skipped, so each transition acts once.
            if (lastState != state) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (!isPlayerPlaying()) {
                            // Playback after a call goes back through startPlayer with the current
                            // url rather than resuming the paused position.
                            startPlayer();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        //When Call Comes when Music Playing then I Pause to playing Music
                        if (isPlayerPlaying()) {
                            pausePlayer();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        //When Call Comes when Music Playing then I Pause to playing Music
                        if (isPlayerPlaying()) {
                            pausePlayer();
                        }
                        break;
                }
                lastState = state;
            }
        }
    }


    /**
     * @brief This class created for binding Music Player Service with UI
     */
    public class LocalBinder extends Binder {
        /**
         * Gives bound clients the service instance itself, so they can call its public methods
         * directly.
         */
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
