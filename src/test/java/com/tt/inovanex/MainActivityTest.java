/*
 * Drives MainActivity end to end through Host. Each test shapes the configuration or playlist that
 * Host serves, starts the screen, advances it with waitFor or run, and then checks views,
 * preferences, Sugar tables, notifications, toasts and logs. Every test instance gets a fresh
 * Host, and host.main is reused for lifecycle steps such as pause and resume. waitFor is wrapped
 * in assertTrue with a millisecond limit, so a condition that never holds fails the test instead
 * of hanging it. programme() builds the schedule entries that this class and RulesTest both feed
 * to Programation.
 */
package com.tt.inovanex;

import static com.tt.inovanex.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.volley.NetworkDispatcher;
import com.orm.SugarRecord;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.programation.Programation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.LongSupplier;

/** What the player screen does, from the app's start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    @Test
    public void configReachesScreenPreferencesDrawerAndSchedule() {
        MainActivity main = host.startMain();
        // CARGANDO is checked before any time is run, so it is the state the screen shows straight
        // after start, before playback is confirmed.
        assertEquals("CARGANDO", text(main, R.id.state));
        assertTrue(host.playing(main));
        assertEquals("Radio Inovanex", text(main, R.id.radio_name_banner));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The served stream address is stored under stream_url, which
        // serverDownStartsFromTheStoredConfig later depends on.
        assertEquals("http://app.media-server.example:3001/live", prefs.getString("stream_url", ""));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_facebook).isVisible());
        // Social items appear only when their served value is usable; the string "null" and the
        // empty string both hide their items.
        assertFalse(drawer.findItem(R.id.nav_google_plus).isVisible()); // "null"
        assertFalse(drawer.findItem(R.id.nav_web).isVisible()); // ""
        assertTrue(drawer.findItem(R.id.nav_prog).isVisible());
        // The four served programmes are saved as Programation rows, and the schedule item is
        // shown.
        assertEquals(4, SugarRecord.count(Programation.class));
    }

    @Test
    public void serverDownStartsFromTheStoredConfig() throws Exception {
        // show_prog 0 hides the schedule item, which is checked a few lines below.
        host.config(c -> c.put("show_prog", 0));
        MainActivity first = host.startMain();
        assertTrue(host.playing(first));
        assertFalse(((NavigationView) first.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_prog).isVisible());
        // Pausing and stopping the first activity ends it before the station goes down, so the
        // second Host starts fresh.
        host.main.pause().stop();

        // the server down: the stored config still names the station and starts the player
        Host.stationDown(() -> {
            Host again = new Host();
            MainActivity main = again.startMain();
            assertTrue(again.waitFor(10000, () -> text(main, R.id.radio_name_banner).equals("Radio Inovanex")));
            assertEquals("http://app.media-server.example:3001/live", PlayerService.url);
        });
    }

    @Test
    public void unknownRadioAndBadConfig() throws Exception {
        Host unknown = host;
        // With no config served the screen does not play; it writes its message into the artist
        // line instead.
        unknown.serveConfig(null);
        MainActivity incomplete = unknown.startMain();
        assertTrue(unknown.waitFor(10000, () -> text(incomplete, R.id.tv_artist).equals("Configuracion incompleta")));

        Host bad = new Host();
        // A truncated JSON body fails to parse, and the screen reports this with a toast rather
        // than in the artist line.
        bad.serveConfig("{\"name\":");
        bad.startMain();
        assertTrue(bad.waitFor(10000, () -> "Datos incorrectos".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void playButtonPausesAndPlaysAgain() throws Exception {
        // Storing stream_url beforehand takes the path where the app already knows the stream
        // before the config arrives.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("stream_url", "http://app.media-server.example:3001/live").commit();
        MainActivity main = host.startMain(); // started before, with the stream's address stored
        assertTrue(host.playing(main));
        assertTrue(main.findViewById(R.id.actionAddFavourite).getVisibility() == View.VISIBLE);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playback posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());

        main.findViewById(R.id.btn_play).performClick();
        // The play button toggles: the first click pauses and hides the heart, and the second
        // click plays again.
        assertTrue(host.waitFor(5000, () -> text(main, R.id.state).equals("PAUSA")));
        assertEquals(View.GONE, main.findViewById(R.id.actionAddFavourite).getVisibility());
        main.findViewById(R.id.btn_play).performClick();
        assertTrue(host.playing(main));
        // one title poll, though the service's connection and each start of playback begin one
        assertEquals(1, Host.appTimerTasks().stream().filter(task -> task instanceof MainActivity.MetadataTimerTask).count());
    }

    @Test
    public void nowPlayingAndCover() throws Exception {
        // With no programmes in the config, the artist and song lines are filled from the stream's
        // title, as the waits below show.
        host.config(c -> c.remove("programation"));
        MainActivity main = host.startMain();
        // The first playlist entry splits into the artist Los Andes and the song Camino del Sol.
        assertTrue(host.waitFor(20000, () -> text(main, R.id.tv_artist).equals("Los Andes")));
        assertEquals("Camino del Sol", text(main, R.id.tv_song));
        // The cover lookup is observed only through its log line, because the image shown is never
        // compared.
        assertTrue(host.waitFor(10000, () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Encontro portada url"))));
        main.findViewById(R.id.actionAddFavourite).performClick();
        // The saved favourite keeps the cover URL the lookup found, a 700x700 image on the media
        // server.
        assertEquals("http://app.media-server.example:3001/image/los-andes-700x700.png",
                SugarRecord.first(Favourite.class).getCoverUrl());
    }

    @Test
    public void noCatalogueResultKeepsTheDefaultImage() throws Exception {
        host.config(c -> c.remove("programation"));
        // Replacing the station's playlist with a single line gives a title that has no cover to
        // find.
        Host.station.playlist = Files.write(Files.createTempFile("playlist", ".txt"), "Sin Portada - Cancion Perdida\n".getBytes()).toFile();
        MainActivity main = host.startMain();
        assertTrue(host.waitFor(20000, () -> text(main, R.id.tv_artist).equals("Sin Portada")));
        // Two more seconds let the lookup finish before the favourite is saved, so a null cover
        // means none was found, not that the lookup had not ended yet.
        host.run(2000);
        main.findViewById(R.id.actionAddFavourite).performClick();
        assertNull(SugarRecord.first(Favourite.class).getCoverUrl());
    }

    @Test
    public void withoutMetadataShowsOnAir() throws Exception {
        // metadata 0 turns off the title poll, so the artist line keeps the fixed on-air text.
        host.config(c -> c.put("metadata", 0));
        MainActivity main = host.startMain();
        assertTrue(host.playing(main));
        host.run(2000);
        assertEquals("EN VIVO | ON AIR", text(main, R.id.tv_artist));
    }

    @Test
    public void programmeOnAirNamesTheScreen() throws Exception {
        // The current minute is taken in the default time zone, in the same HH:mm form the
        // schedule uses.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        host.config(c -> {
            JSONArray programmes = new JSONArray();
            // on air now but on no weekday, over before now, and on air now every day
            programmes.put(programme(1, "Ningun Dia", "00:00", "23:59", 0));
            programmes.put(programme(2, "Ya Termino", "00:00", now, 1));
            // show_image 0 on the programme that is on air is what drives the lookups measured
            // below.
            programmes.put(programme(3, "Al Aire", now, "23:59", 1).put("show_image", 0));
            c.put("programation", programmes);
        });
        MainActivity main = host.startMain();
        assertTrue(host.waitFor(20000, () -> text(main, R.id.tv_radio_name).equals("Al Aire")));
        // with no programme image, each 8 s tick looks a cover up, on the screen's one request queue
        LongSupplier volleyThreads = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        // Volley's NetworkDispatcher threads are counted before and after one more tick; an equal
        // count shows the lookups reuse a queue instead of starting a new one with its own
        // dispatchers.
        long before = volleyThreads.getAsLong();
        host.run(8500);
        assertEquals(before, volleyThreads.getAsLong());
    }

    /**
     * Builds a schedule entry in the config's shape: the id, the name, locutor set to "Locutor "
     * plus the id, start and end as HH:mm, image noche.png with show_image 1, and all seven
     * weekday flags set to everyDay (1 on, 0 off).
     */
    static JSONObject programme(int id, String name, String start, String end, int everyDay) throws Exception {
        JSONObject p = new JSONObject().put("id", id).put("name", name).put("locutor", "Locutor " + id)
                .put("start", start).put("end", end).put("image", "noche.png").put("show_image", 1);
        // Callers override single days afterwards, as RulesTest does with martes.
        for (String day : new String[]{"lunes", "martes", "miercoles", "jueves", "viernes", "sabado", "domingo"})
            p.put(day, everyDay);
        return p;
    }

    @Test
    public void volumeBarAndKeys() {
        MainActivity main = host.startMain();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = main.findViewById(R.id.volume_control);
        // Moving the bar sets the music stream's volume to its progress, so progress 3 reads back
        // as volume 3.
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Each volume key moves the music stream one step from the value the bar set: from 3 up to
        // 4, then back to 3.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void heartTogglesTheFavouriteAndResumeShowsIt() throws Exception {
        host.config(c -> c.remove("programation"));
        MainActivity main = host.startMain();
        assertTrue(host.waitFor(20000, () -> text(main, R.id.tv_song).equals("Camino del Sol")));
        ImageView heart = main.findViewById(R.id.actionAddFavourite);
        heart.performClick();
        assertNotNull(SugarRecord.first(Favourite.class));
        // The heart is checked by its drawable's resource id, which is filled once the current
        // song is a favourite.
        assertEquals(R.mipmap.ic_heart_fill, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // After a pause and resume the heart is set again from the stored favourite, so it stays
        // filled.
        host.main.pause().resume();
        assertEquals(R.mipmap.ic_heart_fill, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // A second click deletes the favourite row and brings back the empty heart.
        heart.performClick();
        assertEquals(0, SugarRecord.count(Favourite.class));
        assertEquals(R.mipmap.ic_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }
}
