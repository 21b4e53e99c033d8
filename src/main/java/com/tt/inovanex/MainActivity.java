/*
 * Runs the main player screen of a streaming radio app. onStart fetches the station configuration
 * from a web API, caches it in shared preferences and the local schedule table, then starts and
 * binds PlayerService to play the stream URL. Status broadcasts from the service and system
 * connectivity changes drive the play button, the state label, the equalizers and an ongoing
 * notification. Two timers run alongside playback: one checks the schedule every 8 s to show the
 * current program, and one polls ICY stream metadata every 30 s for artist and title. A cover
 * image, from the program or an artist search, sets the blurred background, the palette colours
 * and the notification art.
 */
package com.tt.inovanex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouriteList;
import com.tt.inovanex.image_process.BlurBuilder;
import com.tt.inovanex.interfaces.PlayerStatusListeners;
import com.tt.inovanex.message.MessageActivity;
import com.tt.inovanex.programation.DaysTabActivity;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.social.MyWebView;
import com.tt.inovanex.utils.AudioRecorder;
import com.tt.inovanex.utils.IcyStreamMeta;
import com.tt.inovanex.utils.NetworkUtils;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AudioRecorder.RecorderListener, PlayerStatusListeners {
    /**
     * Action string of the broadcast PendingIntent behind the notification's play/pause buttons,
     * built in buildNotification.
     */
    public static String NOTIFICATION_INTENT_PLAY_PAUSE = "radioapp.radio.notification.media.INTENT_PLAYPAUSE";
    /**
     * Action string of the broadcast PendingIntent behind the expanded notification's close
     * button.
     */
    public static String NOTIFICATION_INTENT_CLOSE = "radioapp.radio.notification.media.INTENT_CLOSE";
    private String TAG = getClass().getSimpleName();
    /**
     * Program whose time slot and weekday match now, refreshed by ProgramationTimerTask. While it
     * is non-null, onMetaDataReceived skips the artist artwork search because the program supplies
     * the cover.
     */
    Programation currentProgramation = null;
    private NavigationView navigationView;
    /**
     * Registered with LocalBroadcastManager in onCreate under two filters, "PLAY" and "CLOSE".
     * Only in-app local broadcasts reach it. PLAY toggles playback and CLOSE tears the screen down
     * through onDestroy.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("PLAY")) {
                actionPlay();
            }
            if (intent.getAction().equals("CLOSE")) {
                onDestroy();
            }
        }
    };
    private SeekBar volumeSeekbar;
    private AudioManager audioManager;
    private BroadcastReceiver myBroadCastReceiver;
    private BroadcastReceiver mInternetConnectivityChangeReceiver;
    private PlayerService mService;
    /**
     * Program seen on the previous timer tick. The timer compares it by reference with the current
     * one so the program image is loaded again only when the result changes.
     */
    Programation lastProgramation = null;
    private ImageView image_cover;
    private ImageView image_cover_main;
    private ImageView btn_play;
    private ImageView actionAddFavourite;
    private EqualizerView equalizer;
    private CircularProgressView pb;
    private LinearLayout container_volume;
    private LinearLayout container_actions;
    private TextView tv_artist;
    private TextView tv_song;
    private TextView tv_radio_name;

    private AudioRecorder audioRecorder;
    /**
     * Guards startServiceProgramation so that onStart and onGetConfigReady, which both call it,
     * create only one schedule timer.
     */
    boolean running = false;
    private SharedPreferences sharedPref;
    private RequestQueue queue; // one for the screen: each queue starts threads that never end
    private boolean mBound; // Boolean to check if the activity is bound to the service PlayerService
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to PlayerService, cast the IBinder and get the PlayerService instance
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            onMyPlayerLoading();
            startMetadataListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService = null;
        }
    };
    /**
     * True for 3000 ms after a first back press. A second press inside that window closes the
     * screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    private boolean isPlaying = false;
    private String song = "";
    private String artist = "";
    private boolean foundImage = false;
    private String singerName = "";
    private String songName = "";
    /**
     * Small notification icon, replaced by each updateNotification call.
     */
    private int smallImage = R.drawable.iconobarra;
    /**
     * A fresh AtomicInteger is created for this field, so incrementAndGet returns 1. Every notify
     * and cancel call therefore uses id 1, and each new notification replaces the previous one.
     */
    private final int NOTIFICATION_ID = new AtomicInteger(0).incrementAndGet();
    /**
     * Bitmap shown in the notification. buildNotification fills it with the bar icon while it is
     * null.
     */
    private Bitmap artImage;
    /**
     * Stream title last passed to onMetaDataReceived, used to report only changes. Pause and stop
     * reset it to "" so the next start reports the current title again.
     */
    private String lastSong = "";
    /**
     * Last URL given to onImageFound, saved with a new favourite.
     */
    private String coverUrl;
    /**
     * Copied from preferences in onGetConfigReady, with a default of true. When it is false, fixed
     * "live" captions replace the artist and song text.
     */
    private boolean metadataActive;
    /**
     * Copied from preferences in onGetConfigReady. It stays false until then, so any cover passed
     * to onImageFound before the configuration loads shows the default background.
     */
    private boolean showImage;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Subscribes to the push topic named by the radio id, so pushes for this station reach the
        // device.
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.radio_id));
        try {
            // Only logs whether a token exists; the token itself is not kept.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.e("Firbase id login", "Refreshed token: " + (refreshedToken != null ? "received" : "null"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The resource string is compared literally with "true". Any other value hides the drawer
        // header banner below.
        boolean imageBanner = getResources().getString(R.string.muestraImagen).equals("true");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        // Both receiver objects must exist before registerReceivers runs two lines below, so they
        // are built here first.
        initializeBroadCastReceiver();
        netConnectionAvailabilityBroadCastReceiver();
        // Binding the player service to this main activity.
        Intent intent = new Intent(this, PlayerService.class);
        // Binding with BIND_AUTO_CREATE creates the service if needed. mService is set only later,
        // in onServiceConnected, so mService can still be null in code that runs before that
        // callback.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        registerReceivers(mInternetConnectivityChangeReceiver, myBroadCastReceiver);
        pb = findViewById(R.id.pb);
        equalizer = findViewById(R.id.equalizer);
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        image_cover = findViewById(R.id.cover);
        image_cover_main = findViewById(R.id.cover_main);
        container_volume = findViewById(R.id.container_volume);
        container_actions = findViewById(R.id.container_actions);
        tv_artist = findViewById(R.id.tv_artist);
        tv_song = findViewById(R.id.tv_song);
        btn_play = findViewById(R.id.btn_play);
        btn_play.setVisibility(View.GONE);
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionPlay();
            }
        });
        actionAddFavourite = findViewById(R.id.actionAddFavourite);
        actionAddFavourite.setVisibility(View.GONE);
        actionAddFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddFavourite();
            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Passing null loads the default background at startup, before any cover is known.
        onImageFound(null);

        configureVolumeBar();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        queue = Volley.newRequestQueue(this);
        findViewById(R.id.actionSendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MessageActivity.class));
            }
        });
        // Tag 0 marks the record button as idle and 1 as recording; actionRecord switches on it.
        findViewById(R.id.action_record).setTag(0);
        // Alpha 180 of 255 leaves the background about 70% opaque. The same value is used for the
        // toolbar and the containers in setThemeColors.
        findViewById(R.id.action_record).getBackground().setAlpha(180);
        findViewById(R.id.action_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionRecord((TextView) view);
            }
        });
        audioRecorder = new AudioRecorder(this, this, findViewById(R.id.action_record));
        // The spinner stays visible until onMyPlayerStartPlaying hides it.
        pb.setVisibility(View.VISIBLE);

        View hView = navigationView.getHeaderView(0);
        if (!imageBanner)
            hView.findViewById(R.id.iv_image_banner).setVisibility(View.GONE);
        else
            hView.findViewById(R.id.iv_image_banner).setVisibility(View.VISIBLE);
        // The same receiver is registered twice, once for each action, so it handles both.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("PLAY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("CLOSE"));
        ((EqualizerView) findViewById(R.id.equalizer2)).animateBars();
        tv_radio_name = findViewById(R.id.tv_radio_name);
        // Fades the tilt view from 10% to full opacity over 1000 ms, after a 50 ms offset, and
        // repeats forever. setFillAfter keeps the last frame between repeats.
        AlphaAnimation animation1 = new AlphaAnimation(0.1f, 1.0f);
        animation1.setDuration(1000);
        animation1.setStartOffset(50);
        animation1.setFillAfter(true);
        animation1.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.tilt).startAnimation(animation1);
    }

    /**
     * The status receiver listens only to in-app local broadcasts with action
     * "my_broad_cast_receiver". The connectivity receiver is registered with the system for
     * CONNECTIVITY_ACTION, which is sticky, so it fires once right away with the current state.
     */
    protected void registerReceivers(BroadcastReceiver mInternetConnectivityChangeReceiver, BroadcastReceiver myBroadCastReceiver) {
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(myBroadCastReceiver, new IntentFilter("my_broad_cast_receiver"));
        registerReceiver(mInternetConnectivityChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Must mirror registerReceivers. onDestroy calls it once, so each receiver is unregistered
     * with the same manager it was registered with.
     */
    protected void unRegisterReceivers(BroadcastReceiver mInternetConnectivityChangeReceiver, BroadcastReceiver myBroadCastReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myBroadCastReceiver);
        unregisterReceiver(mInternetConnectivityChangeReceiver);
    }

    /**
     * Maps the service's STATUS extra to the UI callbacks. Broadcasts that arrive while the
     * activity is not bound are ignored.
     */
    private void initializeBroadCastReceiver() {
        myBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("ExoPlayerTesting", "MainActivity -> Broadcast Message  Received!");
                if (mBound) {
                    String status = intent.getStringExtra("STATUS");
                    // Switching on a null String throws NullPointerException, so every sender must
                    // include the STATUS extra.
                    switch (status) {
                        case "onStartPlaying":
                            onMyPlayerStartPlaying();
                            break;
                        case "onPlayerPause":
                            onMyPlayerPause();
                            break;
                        case "onPlayerStop":
                            onMyPlayerStop();
                            break;
                        case "onPlayerError":
                            onMyPlayerError();
                            break;
                        // Recording statuses need no action here; the record button UI is driven
                        // by the AudioRecorder callbacks instead.
                        case "onStartRecording":
                            break;
                        case "onStopRecording":
                            break;
                        case "onRecordingError":
                            break;
                    }
                }
            }
        };
    }

    /**
     * A status of 0 is treated as no connection. On loss, playback stops and the offline banner
     * shows. On a later reconnect, playback resumes and is restarted.
     */
    protected void netConnectionAvailabilityBroadCastReceiver() {
        mInternetConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = NetworkUtils.getConnectivityStatusInt(context);
                if (status == 0) {
                    Log.d("NetConnectivityStatus", "Not Available");
                    pauseRadioPlayer();
                    findViewById(R.id.no_connection).setVisibility(View.VISIBLE);
                    onMyPlayerLoading();
                } else {
                    // This is the sticky broadcast delivered at registration. Only the banner and
                    // the loading state are set, because startup playback goes through getConfig
                    // and onGetConfigReady instead.
                    if (isInitialStickyBroadcast()) {
                        findViewById(R.id.no_connection).setVisibility(View.GONE);
                        onMyPlayerLoading();
                    } else {
                        Log.d("NetConnectivityStatus", "Available");
                        resumeRadioPlayer();
                        findViewById(R.id.no_connection).setVisibility(View.GONE);
                        startRadioPlayer();
                    }
                }
            }
        };
    }

    /**
     * Runs every time the screen becomes visible, so the configuration is fetched again each time.
     * The schedule timer is guarded by the running flag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getConfig();
        startServiceProgramation();
    }

    /**
     * Shows the buffering state: the spinner is on, the equalizers are stopped and the play button
     * stays visible. It is also used after errors and connectivity changes.
     */
    void onMyPlayerLoading() {
        // buildNotification reads isPlaying, and here it runs before the flag is cleared on the
        // next line.
        buildNotification();
        isPlaying = false;
        tv_song.setText(R.string.load_buffer);
        ((TextView) findViewById(R.id.state)).setText(getString(R.string.state_loading));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        equalizer.stopBars();
        pb.setVisibility(View.VISIBLE);
    }

    /**
     * Called for the service's "onStartPlaying" status. It switches the controls to the playing
     * state and refreshes the notification. startMetadataListener then replaces any running
     * metadata timer.
     */
    @Override
    public void onMyPlayerStartPlaying() {
        Log.d(TAG, "onMyPlayerStartPlaying");
        ((TextView) findViewById(R.id.state)).setText(getString(R.string.state_live));
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_play));
        findViewById(R.id.equalizer2).setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
        isPlaying = true;
        btn_play.setClickable(true);
        btn_play.setActivated(true);
        btn_play.setBackgroundResource(R.mipmap.ic_stop);
        equalizer.setVisibility(View.VISIBLE);
        equalizer.animateBars();
        actionAddFavourite.setVisibility(View.VISIBLE);
        updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
        startMetadataListener();
    }

    /**
     * Pause and stop put the UI into the same idle state. Clearing lastSong makes the next
     * metadata poll report the current title again even if it has not changed.
     */
    @Override
    public void onMyPlayerPause() {
        ((TextView) findViewById(R.id.state)).setText(getString(R.string.pause));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        isPlaying = false;
        btn_play.setBackgroundResource(R.mipmap.ic_play);
        tv_artist.setText(null);
        tv_song.setText(null);
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        actionAddFavourite.setVisibility(View.GONE);
        lastSong = "";
        // The notification keeps the last artist and song while showing the play icon, since
        // isPlaying is already false.
        updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_stop));
        // Ends polling, so no metadata requests run while nothing plays.
        stopMetadataListener();
    }

    @Override
    public void onMyPlayerStop() {
        ((TextView) findViewById(R.id.state)).setText(getString(R.string.pause));
        findViewById(R.id.equalizer2).setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        isPlaying = false;
        btn_play.setBackgroundResource(R.mipmap.ic_play);
        tv_artist.setText(null);
        tv_song.setText(null);
        equalizer.setVisibility(View.GONE);
        equalizer.stopBars();
        actionAddFavourite.setVisibility(View.GONE);
        lastSong = "";
        updateNotification(artist, song, R.mipmap.ic_launcher, artImage);
        findViewById(R.id.backState).setBackground(getResources().getDrawable(R.drawable.rounded_layout_stop));
        stopMetadataListener();
    }

    /**
     * Errors fall back to the loading state rather than a separate error UI.
     */
    @Override
    public void onMyPlayerError() {
        Log.d(TAG, "onMyPlayerError");
        onMyPlayerLoading();
        stopMetadataListener();
    }


    /**
     * May be called from the timer thread. The work is posted to the UI thread because it touches
     * views.
     */
    public void onMetaDataReceived(final String art, final String sng) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                song = sng.trim();
                artist = art.trim();
                if (!metadataActive) {
                    tv_artist.setText("EN VIVO | ON AIR");
                    tv_song.setText("En vivo 24hs | Streaming HD LIVE | On AIR 24hs");
                    tv_song.setSelected(true);
                } else {
                    try {
                        // Re-decodes text that was read as ISO-8859-1 although it was sent as
                        // UTF-8. Example: the two characters "Ã©" become "é". Both charsets are
                        // guaranteed by the Java platform, so the catch is not expected to run.
                        tv_artist.setText(new String(artist.getBytes("ISO-8859-1"), "UTF-8"));
                        tv_song.setText(new String(song.getBytes("ISO-8859-1"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        tv_artist.setText(String.format(artist, "UTF-8"));
                        tv_song.setText(String.format(song, "UTF-8"));
                    }
                }
                // Selection is what makes a single-line marquee TextView scroll long text.
                tv_artist.setSelected(true);
                tv_song.setSelected(true);
                // The artwork search runs only when no program is on air, because an active
                // program supplies its own image through the schedule timer.
                if (currentProgramation == null)
                    getImage(song, artist);
            }
        });
    }

    Timer metadataTimer;
    /**
     * The first tick runs at once and later ticks every 8000 ms. Because of the running flag,
     * calls after the first do nothing.
     */
    private void startServiceProgramation() {
        if (!running) {
            running = true;
            Timer myTimer = new Timer();
            TimerTask myTimerTask = new ProgramationTimerTask();
            myTimer.scheduleAtFixedRate(myTimerTask, 0, 1000 * 8);
        }
    }

    /**
     * TimerTask.run executes on the Timer's background thread. All view updates are posted with
     * runOnUiThread.
     */
    private class ProgramationTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentProgramation = getCurrentProgramation();
                    if (currentProgramation != null) {
                        tv_radio_name.setText(currentProgramation.getName());
                        if(currentProgramation.showImage()) {
                            // Builds the program image URL from the image name stored with the
                            // program.
                            String url = "http://api.radioservice.example:3001/image/" + currentProgramation.getImage();
                            // Reference comparison, so the image is loaded again only when
                            // getCurrentProgramation returns a different object than on the
                            // previous tick.
                            if (lastProgramation != currentProgramation)
                                onImageFound(url);
                        }else{
                            // When the program hides its image, the artist search runs again,
                            // which issues one search request every 8 s tick.
                            getImage(song,artist);
                        }
                    } else {
                        // With no program on air, the station name cached by getConfig is shown,
                        // or "Desconocido" before any configuration has been stored.
                        tv_radio_name.setText(sharedPref.getString(getString(R.string.radioName), "Desconocido"));
                    }
                    lastProgramation = currentProgramation;
                }
            });
        }
    }

    /**
     * Maps today's Calendar.DAY_OF_WEEK to the matching weekday flag of the program. Example: on a
     * Tuesday the result is p.isMartes().
     */
    public boolean isValidDay(Programation p) {
        boolean weekDay = false;
        Calendar c = Calendar.getInstance();
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        if (Calendar.MONDAY == dayOfWeek) {
            weekDay = p.isLunes();
        } else if (Calendar.TUESDAY == dayOfWeek) {
            weekDay = p.isMartes();
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            weekDay = p.isMiercoles();
        } else if (Calendar.THURSDAY == dayOfWeek) {
            weekDay = p.isJueves();
        } else if (Calendar.FRIDAY == dayOfWeek) {
            weekDay = p.isViernes();
        } else if (Calendar.SATURDAY == dayOfWeek) {
            weekDay = p.isSabado();
        } else if (Calendar.SUNDAY == dayOfWeek) {
            weekDay = p.isDomingo();

        }
        return weekDay;
    }

    /**
     * Finds the first stored program whose slot contains the current minute on an allowed weekday,
     * or returns null if none matches.
     */
    private Programation getCurrentProgramation() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        Date nowDate = null;
        try {
            // Numeric fields ignore their pattern width when parsing, so 9 and 5 give "9:5", which
            // parses as 09:05. The Date falls on the epoch day in the default time zone, so
            // getStart and getEnd must be built the same way for the comparison to hold.
            nowDate = format.parse(hour + ":" + minute);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        assert nowDate != null;
        long time = nowDate.getTime();
        List<Programation> programations = SugarRecord.listAll(Programation.class);
        for (int i = 0; i < programations.size(); i++) {
            Programation programation = programations.get(i);
            // The start is inclusive and the end exclusive. Example: a 10:00–11:00 slot matches at
            // 10:00 and 10:59 but not at 11:00. The list order decides between overlapping slots.
            if (programation.getStart() <= time && programation.getEnd() > time && isValidDay(programation))
                return programation;
        }
        return null;
    }

    /**
     * Fetches the station configuration through the shared Volley queue. The response is expected
     * to be a JSON array whose first element holds the settings.
     */
    private void getConfig() {
        String url = "http://api.radioservice.example:3001/api/config/" + getString(R.string.radio_id);
        Log.d(TAG, url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() == 0) {
                        tv_artist.setText("Configuracion incompleta");
                    } else {
                        JSONObject object = array.getJSONObject(0);
                        Log.e("asd", object.toString());
                        // The schedule is stored before the required fields are read. If a later
                        // field is missing, the new schedule is still saved but no preferences are
                        // written.
                        if (object.has("programation"))
                            storeProgramation(object.getJSONArray("programation"));
                        // The radio_id resource must be numeric: Integer.valueOf throws
                        // NumberFormatException, which the JSONException catch does not handle.
                        int radio_id = Integer.valueOf(getString(R.string.radio_id));
                        // getString throws JSONException when a key is absent. That is why
                        // stream_url, name, twitter, face, google, instagram, fixed_color,
                        // metadata and show_image are required, while show_prog and web are
                        // optional.
                        String url = object.getString("stream_url");
                        String name = object.getString("name");
                        String twitter = object.getString("twitter");
                        String facebook = object.getString("face");
                        String google_plus = object.getString("google");
                        String instagram = object.getString("instagram");
                        boolean show_prog = false;
                        if (object.has("show_prog"))
                            show_prog = object.getInt("show_prog") == 1;
                        String web = "";
                        if (object.has("web"))
                            web = object.getString("web");
                        boolean fixed_color = false;
                        if (object.getInt("fixed_color") == 1)
                            fixed_color = true;
                        // Sets the field used by buildNotification directly, in addition to
                        // storing it in preferences below.
                        showMeta = (object.getInt("metadata") == 1);
                        boolean show_image = object.getInt("show_image") == 1;
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(getString(R.string.radioName), name);
                        editor.putString(getString(R.string.streamUrl), url);
                        editor.putString(getString(R.string.twitter), twitter);
                        editor.putString(getString(R.string.face), facebook);
                        editor.putString(getString(R.string.google), google_plus);
                        editor.putString(getString(R.string.instagram), instagram);
                        editor.putString(getString(R.string.web), web);
                        editor.putInt(getString(R.string.radioId), radio_id);
                        editor.putBoolean(getString(R.string.fixedColor), fixed_color);
                        editor.putBoolean(getString(R.string.metadata), showMeta);
                        editor.putBoolean("show_prog", show_prog);
                        editor.putBoolean(getString(R.string.show_image), show_image);
                        // apply writes to disk in the background but updates the in-memory
                        // preferences at once, so the reads in onGetConfigReady already see these
                        // values.
                        editor.apply();
                        onGetConfigReady();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Datos incorrectos", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, the app still proceeds with the cached
                // configuration, but only if a stream URL was stored earlier.
                if (!sharedPref.getString(getString(R.string.streamUrl), "").equals(""))
                    onGetConfigReady();
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Replaces the whole schedule: all rows are deleted first, then each entry is saved. A
     * malformed entry is skipped and does not stop the rest.
     */
    private void storeProgramation(JSONArray array) {
        SugarRecord.deleteAll(Programation.class);
        for (int i = 0; i < array.length(); i++) {
            try {
                Programation programation = new Programation(array.getJSONObject(i));
                programation.save();

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean showMeta;

    /**
     * Applies the cached configuration to the UI, then starts the schedule timer and the player.
     * It runs after a successful fetch, or after a failed fetch when a cached stream URL exists.
     */
    private void onGetConfigReady() {
        TextView tv_name_banner = findViewById(R.id.radio_name_banner);
        tv_name_banner.setText(sharedPref.getString(getString(R.string.radioName), "Radio ONLINE"));
        metadataActive = sharedPref.getBoolean(getString(R.string.metadata), true);
        showImage = sharedPref.getBoolean(getString(R.string.show_image), true);
        if (currentProgramation == null)
            tv_radio_name.setText(sharedPref.getString(getString(R.string.radioName), "Desconocido"));
        hideItemsOnDrawer();
        if (!metadataActive) {
            tv_artist.setText("EN VIVO | ON AIR");
            tv_song.setText("En vivo 24hs | Streaming HD LIVE | On AIR 24hs");
            tv_song.setSelected(true);
        } else {
            tv_artist.setText(artist);
            tv_song.setText(song);
        }
        startServiceProgramation();
        startRadioPlayer();
    }

    /**
     * Shows each drawer link only when its preference holds a real value. org.json turns a JSON
     * null into the text "null", so that value is treated as empty too.
     */
    private void hideItemsOnDrawer() {
        String face = sharedPref.getString(getString(R.string.face), "");
        String google = sharedPref.getString(getString(R.string.google), "");
        String twitter = sharedPref.getString(getString(R.string.twitter), "");
        String instagram = sharedPref.getString(getString(R.string.instagram), "");
        String web = sharedPref.getString(getString(R.string.web), "");
        boolean show_prog = sharedPref.getBoolean("show_prog", false);
        Menu nav_Menu = navigationView.getMenu();
        if (face.equals("") || face.equals("null"))
            nav_Menu.findItem(R.id.nav_facebook).setVisible(false);
        else
            nav_Menu.findItem(R.id.nav_facebook).setVisible(true);
        if (google.equals("") || google.equals("null"))
            nav_Menu.findItem(R.id.nav_google_plus).setVisible(false);
        else
            nav_Menu.findItem(R.id.nav_google_plus).setVisible(true);
        if (twitter.equals("") || twitter.equals("null"))
            nav_Menu.findItem(R.id.nav_twitter).setVisible(false);
        else
            nav_Menu.findItem(R.id.nav_twitter).setVisible(true);
        if (instagram.equals("") || instagram.equals("null"))
            nav_Menu.findItem(R.id.nav_instagram).setVisible(false);
        else
            nav_Menu.findItem(R.id.nav_instagram).setVisible(true);
        if (web.equals("") || web.equals("null"))
            nav_Menu.findItem(R.id.nav_web).setVisible(false);
        else
            nav_Menu.findItem(R.id.nav_web).setVisible(true);
        if (!show_prog)
            nav_Menu.findItem(R.id.nav_prog).setVisible(false);
        else
            nav_Menu.findItem(R.id.nav_prog).setVisible(true);
    }

    /**
     * Tag 0 starts a recording and disables the button until onStartRecord enables it again. Any
     * other tag stops the recording, and onFinishRecord later restores the idle state.
     */
    private void actionRecord(TextView view) {
        if ((Integer) view.getTag() == 0) {
            view.setClickable(false);
            view.setText("Preparando");
            audioRecorder.startRecord();
            view.setTag(1);
        } else {
            audioRecorder.stopRecord();
            view.setTag(0);
        }
    }

    /**
     * Searches the iTunes catalogue by artist only. The song parameter plays no part in the query.
     */
    private void getImage(final String song, String artist) {
        // The one-argument encode uses the platform default charset. Example: "Los Tigres" becomes
        // "Los+Tigres".
        String url = "https://itunes.apple.com/search?term=" + URLEncoder.encode(artist);
        Log.e(TAG, "Busca imagen como: " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray results = json.getJSONArray("results");
                    // No result falls back to the default background through onImageFound(null).
                    if (results.length() <= 0)
                        onImageFound(null);
                    else {
                        // Asks for a larger version of the first hit's artwork by rewriting the
                        // size segment. Example: a URL ending "100x100bb.jpg" becomes
                        // "700x700bb.jpg".
                        String image = results.getJSONObject(0).getString("artworkUrl100").replace("100x100", "700x700");
                        Log.d(TAG, "Encontro portada url: " + image);
                        onImageFound(image);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "El json dio error cuando buscaba imagenes");
                    onImageFound(null);
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are only logged. The current cover stays in place.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Toggles the shown song in the favourites table, matching on song text only. Two artists with
     * the same song title therefore share one entry. The heart icon shows the new state.
     */
    private void onAddFavourite() {
        String artist = tv_artist.getText().toString().trim();
        String song = tv_song.getText().toString().trim();
        // Nothing is saved while no song text is shown, for example after a pause clears it.
        if (song.equals(""))
            return;
        Favourite saved_favourite = Select.from(Favourite.class).where(Condition.prop("song").eq(song)).first();
        if (saved_favourite != null) {
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart));
            saved_favourite.delete();
        } else {
            Favourite favourite = new Favourite(song, artist, coverUrl);
            favourite.save();
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart_fill));

        }
    }

    /**
     * Ties the seek bar to the music stream volume: its range is 0 to the stream maximum, and it
     * starts at the current level.
     */
    private void configureVolumeBar() {
        try {
            volumeSeekbar = findViewById(R.id.volume_control);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                    // Flag 0 changes the volume without showing the system volume panel. The
                    // method also runs for programmatic setProgress calls from onKeyDown.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hardware volume keys move the seek bar by one step, and the seek bar listener sets the
     * stream. This keeps bar and volume in sync. SeekBar clamps progress to 0..max, so a press at
     * either end changes nothing. Returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            int index = volumeSeekbar.getProgress();
            volumeSeekbar.setProgress(index + 1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            int index = volumeSeekbar.getProgress();
            volumeSeekbar.setProgress(index - 1);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * An open drawer closes first. Otherwise the first press only shows a toast, and a second
     * press within 3000 ms performs the normal back action.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Presiona otra vez para cerrar la app", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 3000);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close menu item runs the full teardown in onDestroy.
        if (item.getItemId() == R.id.close) {
            onDestroy();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Social and web items open MyWebView with the cached URL, or with a default host when none
     * was stored. The other items start their own screens or a plain-text share. The drawer closes
     * after any item.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent = new Intent(this, MyWebView.class);
        if (id == R.id.nav_twitter) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.twitter), "www.twitter.com"));
            startActivity(intent);
        } else if (id == R.id.nav_facebook) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.face), "www.facebook.com"));
            startActivity(intent);
        } else if (id == R.id.nav_google_plus) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.google), "plus.google.com"));
            startActivity(intent);
        } else if (id == R.id.nav_web) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.web), "google.com"));
            startActivity(intent);
        } else if (id == R.id.nav_instagram) {
            intent.putExtra("url", sharedPref.getString(getString(R.string.instagram), "www.instagram.com"));
            startActivity(intent);
        } else if (id == R.id.nav_message) {
            startActivity(new Intent(this, MessageActivity.class));
        } else if (id == R.id.nav_favourites) {
            startActivity(new Intent(this, FavouriteList.class));
        } else if (id == R.id.nav_podcasts) {
            startActivity(new Intent(this, DroidGarListAudio.class));
        } else if (id == R.id.nav_prog) {
            startActivity(new Intent(this, DaysTabActivity.class));
        } else if (id == R.id.nav_share) {
            String url = getResources().getString(R.string.shareUrl);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Stops playback when the service is playing; otherwise starts or restarts it.
     */
    public void actionPlay() {
        if (mService != null && mService.isPlayerPlaying())
            pauseRadioPlayer();
        else {
            startRadioPlayer();
        }
    }

    /**
     * Without a connection only the offline banner is shown. When unbound, the service is started
     * and bound, and playback begins once it connects. When bound, the cached stream URL is set
     * before startService. If exactly one of mService and mBound is set, nothing happens.
     */
    protected void startRadioPlayer() {
        if (NetworkUtils.getConnectivityStatusInt(this) == 0) {
            showSnackBar();
        } else if (mService == null && !mBound) {
            Intent playerServiceIntent = new Intent(this, PlayerService.class);
            startService(playerServiceIntent);
            bindService(playerServiceIntent, mConnection, BIND_AUTO_CREATE);
        } else if (mService != null && mBound) {
            mService.setUrl(sharedPref.getString(getString(R.string.streamUrl), ""));
            startService(new Intent(this, PlayerService.class));
        }
    }

    /**
     * Pausing uses the service's stopPlayer; there is no separate pause call.
     */
    protected void pauseRadioPlayer() {
        if (mService != null) {
            mService.stopPlayer();
        }
    }

    /**
     * Does nothing until the service is bound.
     */
    protected void resumeRadioPlayer() {
        if (mService != null) {
            mService.resumePlayerWhenNetConnectionAvailable();
        }
    }

    /**
     * Stops the player if bound, then calls finish, which also ends the process.
     */
    protected void stopRadioPlayer() {
        if (mService != null) {
            mService.stopPlayer();
            finish();
        } else {
            finish();
        }
    }

    public void showSnackBar() {
        findViewById(R.id.no_connection).setVisibility(View.VISIBLE);
    }

    /**
     * Teardown order: stop the player, unbind if bound, unregister both receivers, pause Glide
     * loads, then remove the notification.
     */
    @Override
    protected void onDestroy() {
        stopRadioPlayer();
        if (mBound) {
            this.unbindService(mConnection);
            mBound = false;
        }
        unRegisterReceivers(mInternetConnectivityChangeReceiver, myBroadCastReceiver);
        Glide.with(getApplicationContext()).pauseRequests();
        cancelNotification();
        this.finish();
        super.onDestroy();
    }

    /**
     * Besides closing the activity, this removes the notification and ends the whole process with
     * System.exit(0), so the service and the timers stop with it.
     */
    @Override
    public void finish() {
        super.finish();
        cancelNotification();
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the heart icon each time the screen returns, for example after favourites were
     * changed in FavouriteList.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentSongIsFavourite();
    }

    private void currentSongIsFavourite() {
        // Looks up the raw metadata title, trimmed, not the decoded text shown in the view.
        Favourite saved_favourite = Select.from(Favourite.class).where(Condition.prop("song").eq(song.trim())).first();
        if (saved_favourite != null) {
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart_fill));
        } else
            actionAddFavourite.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_heart));
    }

    /**
     * Loads a cover into the main image view with Glide. The listener then sets the blurred
     * background, the palette colours and the notification art through onGlideResourceReady.
     */
    public void onImageFound(final String coverUrl) {
        this.coverUrl = coverUrl;
        final String failImg = "http://is2.mzstatic.com/image/thumb/Music/v4/ef/7e/75/ef7e7501-ca3c-e5da-2c05-6402a72915a9/source/700x700bb.jpg";
        final String failImage = "http://is3.mzstatic.com/image/thumb/Music/v4/13/98/33/13983315-bc47-cde5-3d86-009d9bc939de/source/700x700bb.jpg";
        final String failImage2 = "http://is2.mzstatic.com/image/thumb/Music6/v4/45/e4/a6/45e4a697-7edf-63f4-9bfc-fc5f952136bd/source/700x700bb.jpg";
        final String failImage3 = "http://is3.mzstatic.com/image/thumb/Music71/v4/60/0c/3f/600c3fed-c99d-55d7-3926-34e1b16b7d24/source/700x700bb.jpg";
        final String failImage4 = "https://is1-ssl.mzstatic.com/image/thumb/Music62/v4/67/cb/79/67cb7902-6b7d-8e38-a32d-12381db6fa99/source/700x700bb.jpg";
        // Uses the bundled background when no URL is given, when the URL equals one of the five
        // fixed artwork URLs above, or when images are disabled. foundImage stays false in this
        // branch.
        if (coverUrl == null || coverUrl.equals("") || coverUrl.equals(failImage) || coverUrl.equals(failImg) || coverUrl.equals(failImage2) || coverUrl.equals(failImage3) || coverUrl.equals(failImage4) || !showImage) {
            Glide.with(getApplicationContext()).asBitmap().load(R.mipmap.fondo).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap>
                        target, boolean isFirstResource) {
                    foundImage = false;
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap>
                        target, DataSource dataSource, boolean isFirstResource) {
                    foundImage = false;
                    // Even the bundled background goes through onGlideResourceReady, so the blur
                    // and colours always follow the picture on screen.
                    return onGlideResourceReady(resource);
                }

            }).into(image_cover_main);
        } else {
            Glide.with(getApplicationContext()).asBitmap().load(coverUrl).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    foundImage = false;
                    return onGlideLoadFailed(coverUrl);
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Marks a real cover so onGlideResourceReady puts it in the notification
                    // instead of the app icon.
                    foundImage = true;
                    return onGlideResourceReady(resource);
                }
            }).into(image_cover_main);
        }
    }

    /**
     * Returning false lets Glide apply its normal failure handling to the target.
     */
    private boolean onGlideLoadFailed(String url) {
        return false;
    }

    /**
     * Starts palette extraction, sets a blurred copy as the background, and refreshes the
     * notification art only while playing. The bar icon is used when no real cover was found.
     * Returning false lets Glide still place the bitmap into the image view.
     */
    private boolean onGlideResourceReady(Bitmap resource) {
        createPaletteAsync(resource);
        Bitmap blurredBitmap = BlurBuilder.blur(this, resource);
        image_cover.setImageBitmap(blurredBitmap);
        if (isPlaying) {
            if (!foundImage) {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.iconobarra);

                updateNotification(artist, song, R.mipmap.ic_launcher, icon);
            } else {
                updateNotification(artist, song, R.mipmap.ic_launcher, resource);
            }
        }
        return false;
    }


    /**
     * Palette generates off the UI thread and calls back with the swatches. Each swatch falls back
     * to colorPrimaryDark when the image lacks it.
     */
    public void createPaletteAsync(Bitmap bitmap) {
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            public void onGenerated(Palette p) {
                int dominantColor = p.getDominantColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                int vibrantColor = p.getVibrantColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                int mutedColor = p.getMutedColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                int darkMutedColor = p.getDarkMutedColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                int lightVibrantColor = p.getLightVibrantColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                int darkVibrantColor = p.getDarkVibrantColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                setThemeColors(dominantColor, vibrantColor, lightVibrantColor, mutedColor, darkMutedColor, darkVibrantColor);
            }
        });
    }

    /**
     * Only the dark vibrant colour is applied: to the toolbar and both control containers at alpha
     * 180, and on Lollipop or later to the status bar and navigation bar.
     */
    private void setThemeColors(int dominantColor, int vibrantColor, int lightVibrantColor, int mutedColor, int darkMutedColor, int darkVibrantColor) {
        findViewById(R.id.toolbar).setBackgroundColor(darkVibrantColor);
        findViewById(R.id.toolbar).getBackground().setAlpha(180);
        container_volume.setBackgroundColor(darkVibrantColor);
        container_volume.getBackground().setAlpha(180);
        container_actions.setBackgroundColor(darkVibrantColor);
        container_actions.getBackground().setAlpha(180);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar colour only shows once translucency is cleared and the window draws
            // the system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(darkVibrantColor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(darkVibrantColor);
        }
    }

    /**
     * Restores the idle record button, then, when a file exists, lets the user delete it or keep
     * it. Save only shows a toast and leaves the file in place. A null name means nothing was
     * recorded, so no dialog is shown.
     */
    @Override
    public void onFinishRecord(TextView tv, final String fileName) {
        tv.setText("Grabar");
        tv.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        tv.getBackground().setAlpha(180);
        // Ready for the next recording, also when this one failed before it started.
        tv.setTag(0);
        tv.setClickable(true);
        if (fileName == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.choose)).setMessage(fileName);
        builder.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The recorder's file name is resolved against the root of external storage.
                File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
                if (file.delete())
                    Toast.makeText(MainActivity.this, getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(MainActivity.this, getString(R.string.audio_saved), Toast.LENGTH_SHORT).show();

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Recording started: the button is enabled again so it can stop the recording, and it turns
     * red.
     */
    @Override
    public void onStartRecord(TextView tv) {
        tv.setClickable(true);
        tv.setText("Grabando...");
        tv.setBackgroundColor(getResources().getColor(R.color.red));
        tv.getBackground().setAlpha(180);
    }

    @Override
    public void onProgressRecord(int time) {

    }

    /**
     * Builds the ongoing notification from the singerName, songName, artImage and isPlaying
     * fields, with a compact and an expanded layout. Passing the same id replaces any earlier
     * notification.
     */
    private void buildNotification() {
        // With no title, or with metadata turned off in the configuration, the fields themselves
        // are overwritten with fixed live captions, so the captions stay until updateNotification
        // sets new text.
        if (songName.equals("") || !showMeta) {
            singerName = "EN VIVO | ON AIR";
            songName = "En vivo las 24hs | Streaming HD LIVE | On Air 24hs";
        }
        Intent intentPlayPause = new Intent(NOTIFICATION_INTENT_PLAY_PAUSE);
        Intent intentClose = new Intent(NOTIFICATION_INTENT_CLOSE);

        // Different request codes, 100 and 200, keep the two broadcast PendingIntents apart. Flag
        // 0 reuses an existing matching PendingIntent.
        PendingIntent playPausePending = PendingIntent.getBroadcast(this, 100, intentPlayPause, 0);
        PendingIntent closePending = PendingIntent.getBroadcast(this, 200, intentClose, 0);
        // Tapping the notification body opens MainActivity.
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        final RemoteViews mNotificationTemplate = new RemoteViews(getPackageName(), R.layout.notification);
        Notification.Builder notificationBuilder = new Notification.Builder(this);

        if (artImage == null) {
            artImage = BitmapFactory.decodeResource(getResources(), R.drawable.iconobarra);
        }
        mNotificationTemplate.setTextViewText(R.id.notification_line_one, singerName);
        mNotificationTemplate.setTextViewText(R.id.notification_line_two, songName);
        // The play button icon follows isPlaying: the pause icon while playing, the play icon
        // otherwise.
        mNotificationTemplate.setImageViewResource(R.id.notification_play, isPlaying ? R.drawable.iconopausa : R.drawable.botonplay);
        mNotificationTemplate.setImageViewBitmap(R.id.notification_image, artImage);
        mNotificationTemplate.setOnClickPendingIntent(R.id.notification_play, playPausePending);

        Notification notification = notificationBuilder.setSmallIcon(smallImage).setContentIntent(resultIntent).setPriority(Notification.PRIORITY_DEFAULT).setContent(mNotificationTemplate).setOngoing(true).build();
        // The content view, the flags and the icon are set directly on the built Notification as
        // well as through the builder.
        notification.contentView = mNotificationTemplate;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.mipmap.ic_launcher;

        // Only the expanded layout has the close button; both layouts share the play/pause intent.
        RemoteViews mExpandedView = new RemoteViews(getPackageName(), R.layout.notification_expanded);
        mExpandedView.setTextViewText(R.id.notification_line_one, singerName);
        mExpandedView.setTextViewText(R.id.notification_line_two, songName);
        mExpandedView.setImageViewResource(R.id.notification_expanded_play, isPlaying ? R.drawable.iconopausa : R.drawable.botonplay);
        mExpandedView.setImageViewBitmap(R.id.notification_image, artImage);
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_play, playPausePending);
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_close, closePending);

        notification.bigContentView = mExpandedView;
        // The manager is fetched in onCreate. This check covers a call that arrives before it is
        // set.
        if (mNotificationManager != null)
            mNotificationManager.notify(NOTIFICATION_ID, notification);
    }


    /**
     * Stores the given values in the fields that buildNotification reads, then rebuilds the
     * notification.
     */
    public void updateNotification(String singerName, String songName, int smallImage, Bitmap artImage) {
        this.singerName = singerName;
        this.songName = songName;
        this.smallImage = smallImage;
        this.artImage = artImage;
        buildNotification();
    }

    /**
     * Removes the ongoing notification by its fixed id.
     */
    public void cancelNotification() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert nMgr != null;
        nMgr.cancel(NOTIFICATION_ID);
    }

    //########## MEEEEEETA ###########

    private IcyStreamMeta streamMeta;
    private MetadataTask metadataTask;
    private NotificationManager mNotificationManager;

    /**
     * Cancels the metadata timer; a cancelled Timer cannot be reused, so startMetadataListener
     * builds a new one. purge drops the cancelled tasks from its queue.
     */
    private void stopMetadataListener() {
        Log.e(TAG, "stopMetadataListener");
        if (metadataTimer != null) {
            metadataTimer.cancel();
            metadataTimer.purge();
        }
    }

    /**
     * Starts metadata polling: one immediate AsyncTask fetch, then a timer that refreshes after
     * 100 ms and every 30000 ms after that. A stream URL that cannot be parsed returns early and
     * schedules nothing.
     */
    private void startMetadataListener() {
        // Reads the literal preference key "stream_url", with "" when it is absent.
        String streamUrl = sharedPref.getString("stream_url", "");
        streamMeta = new IcyStreamMeta();
        try {
            streamMeta.setStreamUrl(new URL(streamUrl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(TAG, "mal url:" + streamUrl);
            return;
        }
        metadataTask = new MetadataTask();
        try {
            // The task ignores its URL argument and refreshes the shared streamMeta object.
            metadataTask.execute(new URL(streamUrl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        stopMetadataListener(); // the service's connection and each start of playback both get here
        metadataTimer = new Timer();
        MetadataTimerTask task = new MetadataTimerTask();
        // Fixed-delay schedule: each run starts 30 s after the previous one started, and a late
        // run shifts all later ones.
        metadataTimer.schedule(task, 100, 30000);
    }

    /**
     * Runs on the Timer thread. It reports artist and title only when the stream title differs
     * from lastSong. onMetaDataReceived then posts the view changes to the UI thread.
     */
    class MetadataTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                streamMeta.refreshMeta();
                if (!lastSong.equals(streamMeta.getStreamTitle())) {
                    onMetaDataReceived(streamMeta.getArtist(), streamMeta.getTitle());
                    lastSong = streamMeta.getStreamTitle();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-shot fetch on a background thread so the first title appears without waiting for the
     * timer. onPostExecute runs on the UI thread and applies the same lastSong check.
     */
    protected class MetadataTask extends AsyncTask<URL, Void, IcyStreamMeta> {
        @Override
        protected IcyStreamMeta doInBackground(URL... urls) {
            try {
                streamMeta.refreshMeta();
            } catch (IOException e) {
                // A failed refresh is only logged, and the same object is returned, so
                // onPostExecute works with whatever metadata it already held.
                Log.e(MetadataTask.class.toString(), e.getMessage());
            }
            return streamMeta;
        }

        @Override
        protected void onPostExecute(IcyStreamMeta result) {
            Log.e("asd", "nueva metadata");
            try {
                if (!lastSong.equals(streamMeta.getStreamTitle())) {
                    onMetaDataReceived(streamMeta.getArtist(), streamMeta.getTitle());
                    lastSong = streamMeta.getStreamTitle();
                }
            } catch (IOException e) {
                Log.e(MetadataTask.class.toString(), e.getMessage());
            }
        }
    }


}
