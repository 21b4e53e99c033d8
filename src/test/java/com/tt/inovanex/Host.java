package com.tt.inovanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import stubs.ItunesServer;
import stubs.StationServer;

/**
 * Does Android's part for the tests and the launcher, and nothing more: the stub servers, a
 * PlayerService whose binder bindService hands out and whose onStartCommand startService reaches,
 * and time passing on the main looper; after each test, TimerStop ends the app's timers.
 */
public class Host {
    public static StationServer station;
    static ItunesServer itunes;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
    public ActivityController<MainActivity> main;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    public Host() {
        startStubs();
        station.configDir = new File("stubs/data/config");
        station.playlist = new File("stubs/data/playlist.txt");
        station.startedAt = Instant.now().toEpochMilli();
        newProcess();
        addMp3Decoder();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
    }

    /** The app's tasks still scheduled on the running java.util.Timer threads. */
    static List<TimerTask> appTimerTasks() throws ReflectiveOperationException {
        Field queueField = Class.forName("java.util.TimerThread").getDeclaredField("queue");
        queueField.setAccessible(true);
        Field state = TimerTask.class.getDeclaredField("state");
        state.setAccessible(true);
        List<TimerTask> found = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!queueField.getDeclaringClass().isInstance(thread))
                continue;
            Object queue = queueField.get(thread);
            Field tasks = queue.getClass().getDeclaredField("queue");
            tasks.setAccessible(true);
            synchronized (queue) {
                for (TimerTask task : (TimerTask[]) tasks.get(queue))
                    if (task != null && task.getClass().getName().startsWith("com.tt.inovanex.") && state.getInt(task) == 1)
                        found.add(task);
            }
        }
        return found;
    }

    /**
     * Run by surefire after each test: as the end of the app's process would, cancels the app's
     * timer tasks, so none fires into the next test's start. The stub servers keep theirs.
     */
    public static class TimerStop extends RunListener {
        @Override
        public void testFinished(Description test) throws ReflectiveOperationException {
            for (TimerTask task : appTimerTasks())
                task.cancel();
        }
    }

    /** Each test is a new start of the app: the singletons of the last one go. */
    private static void newProcess() {
        try {
            Field instance = PlayerManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            PlayerManager last = (PlayerManager) instance.get(null);
            if (last != null) {
                Field player = PlayerManager.class.getDeclaredField("exoPlayer");
                player.setAccessible(true);
                if (player.get(last) != null)
                    ((SimpleExoPlayer) player.get(last)).release();
                last.stopMediaRecorder();
            }
            instance.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves the stub's config for radio_id 1 after edit, from a folder of its own. */
    public void config(Edit edit) throws Exception {
        JSONObject config = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/config/1.json")), "UTF-8")).getJSONObject(0);
        edit.apply(config);
        serveConfig("[" + config + "]");
    }

    /** Serves body as the config for radio_id 1, or no config for it when null. */
    public void serveConfig(String body) throws Exception {
        station.configDir = Files.createTempDirectory("config").toFile();
        if (body != null)
            Files.write(new File(station.configDir, "1.json").toPath(), body.getBytes("UTF-8"));
    }

    public interface Edit {
        void apply(JSONObject config) throws Exception;
    }

    /** Stops the station's server for action, then starts it again. */
    public static void stationDown(Runnable action) throws Exception {
        station.stop();
        try {
            action.run();
        } finally {
            station = new StationServer().start();
        }
    }

    /** Runs action and returns the status it called System.exit with, or -1 if it didn't. */
    @SuppressWarnings("removal")
    public static int exitStatus(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
        try {
            action.run();
            return -1;
        } catch (ExitTrapped e) {
            return e.status;
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public boolean playing(MainActivity main) {
        return waitFor(20000, () -> text(main, R.id.state).equals("EN VIVO"));
    }

    /** The device's MP3 decoder: each frame of 1152 samples comes out as 16-bit stereo silence. */
    private static void addMp3Decoder() {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        ShadowMediaCodec.addDecoder("host.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[1152 * 4]);
        }));
        MediaCodecUtil.clearDecoderInfoCache();
        try { // the list ExoPlayer keeps, taken now, after the last test's player is gone
            MediaCodecUtil.getDecoderInfos(MimeTypes.AUDIO_MPEG, false, false);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void startStubs() {
        try {
            if (station == null) {
                // resolved once, as a device's resolver would: the JDK's hosts file lookup fails
                // on a thread that ExoPlayer interrupted when a load was replaced
                for (String name : new String[]{"api.radioservice.example", "app.media-server.example", "itunes.apple.com"})
                    InetAddress.getByName(name);
                station = new StationServer().start();
                itunes = new ItunesServer().start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).create();
        shadowOf(app).getNextStartedService(); // Robolectric lists onCreate's bindService as a start
        main.start().postCreate(null).resume().visible();
        return main.get();
    }

    /** Runs the main looper in real time until done, delivering service starts; false on timeout. */
    public boolean waitFor(long millis, BooleanSupplier done) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (true) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                if (started.getComponent().getClassName().equals(PlayerService.class.getName()))
                    service.withIntent(started).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (main != null) // a frame, which runs the views' animations
                main.get().getWindow().getDecorView().draw(frame);
            if (done.getAsBoolean())
                return true;
            if (System.nanoTime() > end)
                return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void run(long millis) {
        waitFor(millis, () -> false);
    }
}
