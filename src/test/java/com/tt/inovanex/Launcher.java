/*
 * Runs the app as one long Robolectric session instead of checking it. It starts MainActivity
 * through Host, advances it in half-second steps until run.seconds have passed, and prints a text
 * snapshot of the screen each time it differs from the last one printed. screen() gathers the
 * banner, on-air name, state, artist and song, the visible drawer items and the two lines of each
 * posted notification, and text() reads each view as a TextView. At the end the decor view is
 * drawn into a bitmap and written out as a PNG, which the NATIVE graphics mode allows.
 */
package com.tt.inovanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): runs the app for run.seconds against the stand-in servers, printing
 * what the screen shows as it changes, then saves target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Launcher {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        MainActivity main = host.startMain();
        // The run.seconds system property sets the length, 60 by default, converted to
        // nanoseconds: 60 gives an end 60_000_000_000 ns after now.
        long end = System.nanoTime() + Long.getLong("run.seconds", 60) * 1_000_000_000L;
        String shown = "";
        while (System.nanoTime() < end) {
            host.run(500);
            String screen = screen(main);
            // Only changes are printed, so a screen that holds steady adds no output; shown starts
            // empty, so the first snapshot always prints.
            if (!screen.equals(shown))
                System.out.println("---- " + java.time.LocalTime.now().withNano(0) + "\n" + screen);
            shown = screen;
        }
        View window = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the w400dp-h720dp
        // qualifier.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static String screen(MainActivity main) {
        StringBuilder s = new StringBuilder();
        s.append("station: ").append(text(main.findViewById(R.id.radio_name_banner)))
                .append("\non air: ").append(text(main.findViewById(R.id.tv_radio_name)))
                .append("\nstate: ").append(text(main.findViewById(R.id.state)))
                .append("\nartist: ").append(text(main.findViewById(R.id.tv_artist)))
                .append("\nsong: ").append(text(main.findViewById(R.id.tv_song)))
                .append("\ndrawer:");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Hidden items are skipped, so the line lists only what the drawer would show, each item
        // followed by a semicolon.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (item.isVisible())
                s.append(' ').append(item.getTitle()).append(';');
        }
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Each notification's RemoteViews is inflated into a throwaway FrameLayout, so its two
            // text lines can be read like ordinary views.
            View v = n.contentView.apply(main.getApplicationContext(), new FrameLayout(main));
            s.append("\nnotification: ").append(text(v.findViewById(R.id.notification_line_one)))
                    .append(" / ").append(text(v.findViewById(R.id.notification_line_two)));
        }
        return s.toString();
    }

    private static String text(View view) {
        // Throws ClassCastException when the id names a view that is not a TextView, and
        // NullPointerException when the id is not in the layout.
        return ((TextView) view).getText().toString();
    }
}
