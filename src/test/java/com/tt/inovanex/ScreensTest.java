/*
 * Robolectric tests that walk from a started MainActivity into each screen reachable from the
 * navigation drawer and check what those screens show and do. Each test gets a started main from
 * the shared Host and picks a drawer item through open(), which checks the class the started
 * intent targets and then builds that screen from the same intent. Work that finishes off the main
 * thread, such as recording, sending a message or posting a notification, is polled with
 * host.waitFor rather than checked at once. Messages the app posts are read back from
 * Host.station.messages, and Host.stationDown wraps only the step that must fail.
 */
package com.tt.inovanex;

import static com.tt.inovanex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouriteList;
import com.tt.inovanex.message.MessageActivity;
import com.tt.inovanex.programation.Alarm;
import com.tt.inovanex.programation.AlarmProgramStartReceiver;
import com.tt.inovanex.programation.DaysTabActivity;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.programation.ProgramationActivity;
import com.tt.inovanex.social.MyWebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** The screens the drawer and the buttons open, from a started app. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    /** Picks a drawer item and builds the activity it starts. */
    private <T extends Activity> ActivityController<T> open(MainActivity main, int item, Class<T> screen) {
        // Calls the drawer's listener directly with the menu item from nav_view, without opening
        // the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        // Takes the next intent Robolectric recorded as started; if none was started this is null
        // and the next line throws.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is built from the intent main actually started, so any extras main put on it
        // reach the screen; setup() runs it through to resumed and visible.
        return Robolectric.buildActivity(screen, started).setup();
    }

    /**
     * Asks the adapter for a new row view, with no view to reuse, so a row fetched before the list
     * changes keeps showing the old data.
     */
    private static View row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.lv);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void favouritesListDeleteAndSearch() {
        // Both favourites are saved through Sugar ORM before main starts, so the list reads them
        // when it is created.
        new Favourite("Camino del Sol", "Los Andes", null).save();
        new Favourite("Viento Norte", "Trio Pampa", null).save();
        FavouriteList screen = open(host.startMain(), R.id.nav_favourites, FavouriteList.class).get();
        assertEquals(2, ((ListView) screen.findViewById(R.id.lv)).getAdapter().getCount());
        View first = row(screen, 0);
        // The test expects the first favourite saved at row 0.
        assertEquals("Los Andes", ((TextView) first.findViewById(R.id.artist)).getText());

        // The Spotify button must target the com.spotify.music package and pass "artist - title"
        // as the search query.
        first.findViewById(R.id.iv_spotify).performClick();
        Intent spotify = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.spotify.music", spotify.getComponent().getPackageName());
        assertEquals("Los Andes - Camino del Sol", spotify.getStringExtra(SearchManager.QUERY));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves, so the YouTube click reaches the app's not-found toast.
        shadowOf(host.app).checkActivities(true);
        first.findViewById(R.id.iv_youtube).performClick();
        assertEquals("No se encontro la aplicación.", ShadowToast.getTextOfLatestToast());

        // Deleting row 0 drops both the adapter and the table from 2 favourites to 1.
        first.findViewById(R.id.delete).performClick();
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv)).getAdapter().getCount());
        assertEquals(1, SugarRecord.count(Favourite.class));
    }

    @Test
    public void recordsTheStreamToAFileAndDeletesIt() throws Exception {
        MainActivity main = host.startMain(); // a fresh install: the radio name comes with the config
        assertTrue(host.playing(main));
        TextView record = main.findViewById(R.id.action_record);
        // Inside stationDown the recording can't open the stream and must end in the failure
        // toast.
        Host.stationDown(() -> { // the stream can't be opened: nothing is saved
            record.performClick();
            assertTrue(host.waitFor(5000, () -> "No se pudo grabar".equals(ShadowToast.getTextOfLatestToast())));
        });
        // After the failure the button is clickable again and no dialog about a saved file was
        // shown.
        assertTrue(record.isClickable());
        assertNull(ShadowAlertDialog.getLatestDialog());
        record.performClick();
        // The label changes to "Preparando" at once, then to "Grabando..." once the stream is
        // being written.
        assertEquals("Preparando", record.getText().toString());
        assertTrue(host.waitFor(5000, () -> record.getText().toString().equals("Grabando...")));
        // Opening the message screen while recording checks that the recording carries on under
        // another activity; the name field is left empty, hence "name=" in the posted form.
        MessageActivity message = open(main, R.id.nav_message, MessageActivity.class).get();
        ((EditText) message.findViewById(R.id.message)).setText("Desde la grabación");
        message.findViewById(R.id.send).performClick();
        assertTrue(host.waitFor(5000, () -> Host.station.messages.contains("radio_id=1&name=&message=Desde la grabación")));
        assertEquals("Grabando...", record.getText().toString());
        // Lets some audio be written before the recording is stopped.
        host.run(1500);
        record.performClick();
        assertTrue(host.waitFor(5000, () -> record.getText().toString().equals("Grabar")));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Radio Inovanex").listFiles();
        assertEquals(1, saved.length);
        // Only one file is expected, named "Grab " plus two dash-separated groups of three
        // two-digit numbers, ending in .mp3.
        assertTrue(saved[0].getName().matches("Grab \\d\\d-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp3"));
        assertTrue(saved[0].length() > 4000);

        // After stopping, the app shows a dialog with the file's path under external storage; its
        // negative button deletes the file.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Radio Inovanex/" + saved[0].getName(), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Gives the deletion time to happen before the file and the toast are checked.
        host.run(200);
        assertFalse(saved[0].exists());
        assertEquals("Grabación borrada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingsNewestFirstPlayShareDeleteBack() throws Exception {
        // Sets the radio name directly, so the recordings folder is "Radio Inovanex" without
        // waiting for the config.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("radio_name", "Radio Inovanex").commit();
        File folder = new File(Environment.getExternalStorageDirectory(), "Radio Inovanex");
        folder.mkdirs();
        File older = Files.write(new File(folder, "Grab 01.mp3").toPath(), new byte[100]).toFile();
        // Makes the first file 60 000 ms older, so newest-first order puts "Grab 02.mp3" at row 0.
        older.setLastModified(older.lastModified() - 60000);
        File newer = Files.write(new File(folder, "Grab 02.mp3").toPath(), new byte[100]).toFile();
        // Only the newer file gets a duration: 754000 ms is 754 s, that is 12 min 34 s, shown as
        // "12:34"; the older file has none and shows an empty time.
        ShadowMediaMetadataRetriever_addDuration(newer.getPath(), "754000");
        ActivityController<DroidGarListAudio> controller = open(host.startMain(), R.id.nav_podcasts, DroidGarListAudio.class);
        DroidGarListAudio screen = controller.get();
        View first = row(screen, 0);
        assertEquals("Grab 02.mp3", ((TextView) first.findViewById(R.id.name)).getText());
        assertEquals("12:34", ((TextView) first.findViewById(R.id.time)).getText());
        assertEquals("", ((TextView) row(screen, 1).findViewById(R.id.time)).getText());

        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Play opens the file in an external player with ACTION_VIEW and mutes the music stream
        // while it plays.
        first.findViewById(R.id.action_play).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(newer), play.getData());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Pausing and resuming stands for coming back from the player, which must unmute; the
        // second round checks that an unmuted stream stays unmuted.
        controller.pause().resume(); // back from the player
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        controller.pause().resume(); // and again, with nothing played since
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The screen must not consume volume keys, so onKeyDown returns false for them.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        first.findViewById(R.id.action_share).performClick();
        // Share starts a chooser; the share intent itself is in its EXTRA_INTENT and carries the
        // file as EXTRA_STREAM.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete removes the file from storage and its row, leaving 1 of the 2.
        first.findViewById(R.id.action_delete).performClick();
        assertFalse(newer.exists());
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv)).getAdapter().getCount());
        // Back must finish the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    /**
     * Registers a duration with Robolectric's ShadowMediaMetadataRetriever for this path, so
     * reading METADATA_KEY_DURATION for that file returns millis.
     */
    private static void ShadowMediaMetadataRetriever_addDuration(String path, String millis) {
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    @Test
    public void scheduleTabsAndProgrammeInfo() {
        MainActivity main = host.startMain();
        assertTrue(host.playing(main));
        DaysTabActivity screen = open(main, R.id.nav_prog, DaysTabActivity.class).get();
        TabLayout tabs = screen.findViewById(R.id.tabs);
        // One tab for each day of the week; the first tab is selected when the screen opens.
        assertEquals(7, tabs.getTabCount());
        assertEquals(2, ((ListView) screen.findViewById(R.id.lv)).getAdapter().getCount()); // Lunes
        View first = row(screen, 0);
        assertEquals("Buen Dia", ((TextView) first.findViewById(R.id.name)).getText());
        assertEquals("06:00h - 10:00h", ((TextView) first.findViewById(R.id.time)).getText());
        // Selecting the tab at index 6 reloads the list; the row is fetched after the switch so it
        // shows that day's programme.
        tabs.getTabAt(6).select(); // Domingo
        View sunday = row(screen, 0);
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv)).getAdapter().getCount());
        assertEquals("Tomas Rey", ((TextView) sunday.findViewById(R.id.locutor)).getText());

        // The info button starts ProgramationActivity, which is built here from that intent and
        // shows the programme's name.
        sunday.findViewById(R.id.info).performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        ProgramationActivity programme = Robolectric.buildActivity(ProgramationActivity.class, info).setup().get();
        assertEquals("Fin de Semana", text(programme, R.id.name));
    }

    @Test
    public void alarmIsSetFiresAndIsCleared() throws Exception {
        // Replaces the config's schedule with one programme, id 9, before main starts, so the list
        // has exactly that row.
        host.config(c -> c.put("programation", new JSONArray().put(MainActivityTest.programme(9, "Trasnoche", "23:59", "23:59", 1))));
        MainActivity main = host.startMain();
        assertTrue(host.playing(main));
        DaysTabActivity screen = open(main, R.id.nav_prog, DaysTabActivity.class).get();
        View row = row(screen, 0);
        // Setting the alarm shows the set icon, saves one Alarm record and schedules an alarm
        // repeating every INTERVAL_DAY.
        row.findViewById(R.id.alarm).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarmset).getVisibility());
        assertEquals(1, SugarRecord.count(Alarm.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // Sends the alarm's PendingIntent directly instead of moving the clock to the programme's
        // time.
        alarm.operation.send();
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is polled for up to 10 s, under the id the app posts it with; its title
        // and text name the programme.
        assertTrue(host.waitFor(10000, () -> notifications.getNotification(112312345) != null));
        assertEquals("Tu programa favorito esta por comenzar", notifications.getNotification(112312345).extras.getString("android.title"));
        assertEquals("Trasnoche", notifications.getNotification(112312345).extras.getString("android.text"));

        // Tapping the set icon cancels the scheduled alarm and deletes the Alarm record.
        row.findViewById(R.id.alarmset).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, SugarRecord.count(Alarm.class));
    }

    @Test
    public void alarmWithTheAppClosedThenForAProgrammeGone() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); // later today, at a minute before now's
        // The programme starts at the next full hour, for example at 14:xx it is "15:00"; from
        // 23:00 on it is "23:59".
        new Programation(MainActivityTest.programme(9, "Trasnoche", hour < 23 ? String.format("%02d:00", hour + 1) : "23:59", "23:59", 1)).save();
        // The intent's action is the programme id, "9", as saved above; nothing else of the app is
        // started, as when the app is closed.
        Intent alarm = new Intent("9").setClass(host.app, AlarmProgramStartReceiver.class);
        host.app.sendBroadcast(alarm);
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(host.waitFor(10000, () -> notifications.getNotification(112312345) != null));
        // Tapping the notification must open MainActivity.
        Intent tap = shadowOf(notifications.getNotification(112312345).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // With no programme left for id 9 the same broadcast is sent again; the test only lets it
        // run 200 ms and passes as long as nothing throws.
        SugarRecord.deleteAll(Programation.class); // a new schedule without it
        host.app.sendBroadcast(alarm);
        host.run(200);
    }

    @Test
    public void messageIsSentOrFails() throws Exception {
        MessageActivity screen = open(host.startMain(), R.id.nav_message, MessageActivity.class).get();
        ((EditText) screen.findViewById(R.id.name)).setText("Ana");
        ((EditText) screen.findViewById(R.id.message)).setText("Saludos a la radio");
        screen.findViewById(R.id.send).performClick();
        // A successful send shows "Mensaje enviado" and fills the progress bar to 100.
        assertTrue(host.waitFor(5000, () -> "Mensaje enviado".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress)).getProgress());
        assertTrue(Host.station.messages.contains("radio_id=1&name=Ana&message=Saludos a la radio"));

        ((EditText) screen.findViewById(R.id.message)).setText("Otra vez");
        // With the station down, the second send must end in the failure toast.
        Host.stationDown(() -> {
            screen.findViewById(R.id.send).performClick();
            assertTrue(host.waitFor(5000, () -> "No se pudo enviar el mensaje".equals(ShadowToast.getTextOfLatestToast())));
        });
    }

    @Test
    public void socialLinksOpenInTheAppAndShareSendsTheLink() {
        MainActivity main = host.startMain();
        // Waits until the banner shows the radio name from the station's config before using the
        // drawer.
        assertTrue(host.waitFor(10000, () -> text(main, R.id.radio_name_banner).equals("Radio Inovanex")));
        MyWebView web = open(main, R.id.nav_twitter, MyWebView.class).get();
        // The WebView is taken as the first child of the activity's content frame.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://twitter.com/radioinovanex", shadowOf(page).getLastLoadedUrl());

        // The share item starts no screen of the app; it sends the text of R.string.shareUrl with
        // ACTION_SEND.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.shareUrl), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
