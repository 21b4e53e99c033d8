package com.tt.inovanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.ItunesServer;
import stubs.StationServer;

/**
 * Does Android's part for the tests and the launcher, and nothing more: the stub servers, a
 * PlayerService whose binder bindService hands out and whose onStartCommand startService reaches,
 * and time passing on the main looper.
 */
public class Host {
    public static StationServer station;
    static ItunesServer itunes;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
    public ActivityController<MainActivity> main;

    public Host() {
        startStubs();
        addMp3Decoder();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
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
    }

    static synchronized void startStubs() {
        try {
            if (station == null) {
                station = new StationServer().start();
                itunes = new ItunesServer().start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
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
