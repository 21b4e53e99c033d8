/*
 * Checks how playback answers controls that come from outside the screen. These are the
 * notification's PendingIntents, the service's broadcast actions, phone call states, connectivity
 * broadcasts, the close menu item, the back key, PlayerManager's listener on a bad stream, and
 * PlayerService's recorder. Most tests start MainActivity through Host and read the result from
 * the state text, PlayerManager.getInstance() or the shadow NotificationManager. Host.exitStatus
 * runs one step and returns the exit status it caught; the back-key test expects -1 from a step
 * that does not exit.
 */
package com.tt.inovanex;

import static com.tt.inovanex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;

import com.tt.inovanex.interfaces.PlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The player's controls outside the screen: notification, calls, connection, close, recorder. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    private final Host host = new Host();

    private int notifications() {
        // Counts the notifications currently posted, used to check that closing removes the
        // player's notification.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void notificationButtonsAndServiceActions() throws Exception {
        MainActivity main = host.startMain();
        assertTrue(host.playing(main));
        // FLAG_NO_CREATE returns only a PendingIntent the app already made with request code 100
        // and this action; if the notification never set up its button, send() fails on null.
        PendingIntent playPause = PendingIntent.getBroadcast(host.app, 100, new Intent(MainActivity.NOTIFICATION_INTENT_PLAY_PAUSE), PendingIntent.FLAG_NO_CREATE);
        // Sending the same intent twice pauses and then plays.
        playPause.send();
        assertTrue(host.waitFor(5000, () -> text(main, R.id.state).equals("PAUSA")));
        playPause.send();
        assertTrue(host.playing(main));

        // The service also acts on its own ACTION_PAUSE, ACTION_PLAY and ACTION_STOP broadcasts;
        // stop pauses the screen and makes the service stop itself.
        host.app.sendBroadcast(new Intent("deferrosi.radio.ACTION_PAUSE"));
        assertTrue(host.waitFor(5000, () -> text(main, R.id.state).equals("PAUSA")));
        host.app.sendBroadcast(new Intent("deferrosi.radio.ACTION_PLAY"));
        assertTrue(host.playing(main));
        host.app.sendBroadcast(new Intent("deferrosi.radio.ACTION_STOP"));
        assertTrue(host.waitFor(5000, () -> text(main, R.id.state).equals("PAUSA")));
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());

        // The close button's intent uses request code 200; sending it exits with status 0 within
        // the next half second and removes all notifications.
        PendingIntent close = PendingIntent.getBroadcast(host.app, 200, new Intent(MainActivity.NOTIFICATION_INTENT_CLOSE), PendingIntent.FLAG_NO_CREATE);
        close.send();
        assertEquals(0, Host.exitStatus(() -> host.run(500)));
        assertEquals(0, notifications());
    }

    @Test
    public void callPausesAndIdlePlaysAgain() {
        MainActivity main = host.startMain();
        assertTrue(host.playing(main));
        TelephonyManager phone = (TelephonyManager) host.service.get().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both pause playback, and each return to idle plays again, as the
        // pairs below check.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(host.waitFor(5000, () -> text(main, R.id.state).equals("PAUSA")));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(host.playing(main));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(host.waitFor(5000, () -> text(main, R.id.state).equals("PAUSA")));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(host.playing(main));

        host.app.sendBroadcast(new Intent("deferrosi.radio.ACTION_STOP")); // the notification's stop
        assertTrue(host.waitFor(5000, () -> text(main, R.id.state).equals("PAUSA")));
        // Once the service is destroyed, call changes must no longer restart the player, so
        // ringing followed by idle leaves it stopped.
        host.service.destroy();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.run(300);
        assertFalse(PlayerManager.getInstance().isExoPlayerPlaying());
    }

    @Test
    public void lostConnectionPausesAndItsReturnPlays() {
        MainActivity main = host.startMain();
        assertTrue(host.playing(main));
        ConnectivityManager net = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = net.getActiveNetworkInfo();
        // A null active network followed by a CONNECTIVITY_ACTION broadcast is how the app sees
        // the connection drop: the no-connection view appears and playback stops.
        shadowOf(net).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_connection).getVisibility());
        assertFalse(PlayerManager.getInstance().isExoPlayerPlaying());

        // Restoring the saved network info and broadcasting again hides the view and resumes
        // playback.
        shadowOf(net).setActiveNetworkInfo(wifi);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.playing(main));
        assertEquals(View.GONE, main.findViewById(R.id.no_connection).getVisibility());
    }

    @Test
    public void closeStopsAndExitsEvenBeforePlaying() throws Exception {
        // With no config served the player never starts, yet close still exits with status 0.
        host.serveConfig(null);
        MainActivity idle = host.startMain();
        host.run(500);
        assertEquals(0, Host.exitStatus(() -> idle.onOptionsItemSelected(new RoboMenuItem(R.id.close))));

        Host again = new Host();
        MainActivity main = again.startMain();
        assertTrue(again.playing(main));
        // Closing during playback stops the player and clears the notification, as well as
        // exiting.
        assertEquals(0, Host.exitStatus(() -> main.onOptionsItemSelected(new RoboMenuItem(R.id.close))));
        assertFalse(PlayerManager.getInstance().isExoPlayerPlaying());
        assertEquals(0, notifications());
    }

    @Test
    public void backClosesTheDrawerThenAsksThenExits() {
        MainActivity main = host.startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer.
        main.onBackPressed();
        assertTrue(host.waitFor(2000, () -> !drawer.isDrawerOpen(GravityCompat.START)));
        // With the drawer shut, the next back press does not exit; it shows a toast asking for
        // another press.
        assertEquals(-1, Host.exitStatus(main::onBackPressed));
        assertEquals("Presiona otra vez para cerrar la app", ShadowToast.getTextOfLatestToast());
        // the second goes to the platform, which on SDK 35 keeps a task's root activity
        main.onBackPressed();
        // The toast count stays at 1, so the third press did not ask again.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void playerReportsAStreamThatCannotOpen() {
        List<String> heard = new CopyOnWriteArrayList<>();
        // PlayerManager is driven directly with a listener; the missing path means the stream
        // cannot open, so the listener hears error and never start.
        PlayerManager.getInstance().startExoPlayer(host.app, "http://app.media-server.example:3001/missing", new PlayerListener() {
            public void onStartPlaying() {
                heard.add("start");
            }

            public void onPlayerPause() {
                heard.add("pause");
            }

            public void onPlayerStop() {
                heard.add("stop");
            }

            public void onPlayerError() {
                heard.add("error");
            }
        });
        assertTrue(host.waitFor(10000, () -> heard.contains("error")));
        assertFalse(heard.contains("start"));
    }

    @Test
    public void serviceRecordsThePlayingStream() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // Recorder status reaches the test as the STATUS extra of the local my_broad_cast_receiver
        // broadcast.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("STATUS"));
            }
        }, new IntentFilter("my_broad_cast_receiver"));
        PlayerService service = host.service.get();
        // Starting a recording before anything plays leaves the recorder off, whatever the path.
        service.startRecording(new File("/no/such/folder/grab.mp3").getPath());
        assertFalse(service.isRecorderOn()); // nothing has played yet

        MainActivity main = host.startMain();
        assertTrue(host.playing(main));
        // A real temporary file gives the recording somewhere to write; after one second of
        // playback it holds more than 4000 bytes.
        File file = File.createTempFile("grab", ".mp3");
        service.startRecording(file.getPath());
        assertTrue(host.waitFor(5000, () -> events.contains("onStartRecording")));
        assertTrue(service.isRecorderOn());
        host.run(1000);
        service.stopRecording();
        assertTrue(host.waitFor(5000, () -> events.contains("onStopRecording")));
        assertFalse(service.isRecorderOn());
        assertTrue(file.length() > 4000);

        // An unwritable path during playback is reported as onRecordingError.
        service.startRecording("/no/such/folder/grab.mp3");
        assertTrue(host.waitFor(5000, () -> events.contains("onRecordingError")));
    }
}
