/*
 * Feeds Firebase data messages straight into MyFirebaseMessagingService.onMessageReceived and
 * inspects the notification it posts under id 1243. push() clears earlier notifications, sends a
 * fixed title and message plus any extra key-value pairs, and waits up to ten seconds for the
 * notification to appear. big() inflates the expanded layout so its image and text views can be
 * read. The tests cover an image from a full URL, an image from a media-server path, a failed
 * download and no image at all.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tt.inovanex.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push notices as Firebase delivers them to the app's service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Host host = new Host();
    private final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    /**
     * The service is set up once per test instance and reused for every push in that test.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /** Delivers a data message to the app's running messaging service and returns what it posted. */
    private Notification push(String... data) {
        // Clearing first means the wait below can only see this message's notification.
        manager.cancelAll();
        RemoteMessage.Builder message = new RemoteMessage.Builder("480117740043@gcm.googleapis.com").setMessageId("m1")
                .addData("title", "Aviso").addData("message", "Hoy hay sorteo");
        // The data is read as alternating keys and values; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2)
            message.addData(data[i], data[i + 1]);
        service.onMessageReceived(message.build());
        assertTrue(host.waitFor(10000, () -> notifications.getNotification(1243) != null));
        return notifications.getNotification(1243);
    }

    private View big(Notification notification) {
        // bigContentView is the expanded RemoteViews; inflating it into a new FrameLayout gives
        // ordinary views to look up.
        return notification.bigContentView.apply(host.app, new FrameLayout(host.app));
    }

    @Test
    public void imageFromUrlOrMediaServerAndALink() {
        Notification withUrl = push("img_url", "http://app.media-server.example:3001/image/push.png", "link", "https://radio.example/sorteo");
        assertEquals(View.VISIBLE, big(withUrl).findViewById(R.id.image).getVisibility());
        assertEquals("Hoy hay sorteo", ((TextView) big(withUrl).findViewById(R.id.message)).getText().toString());
        // With a link, tapping the notification opens it with ACTION_VIEW; without one, the tap
        // opens MainActivity.
        Intent tap = shadowOf(withUrl.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://radio.example/sorteo", tap.getDataString());

        // img_name is a path on the media server rather than a full URL, and it still gives a
        // visible image.
        Notification withName = push("img_name", "image/push.png");
        assertEquals(View.VISIBLE, big(withName).findViewById(R.id.image).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(withName.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void failedImageOrNoneGivesText() {
        View failed = big(push("img_url", "http://app.media-server.example:3001/image/missing.png"));
        // When the download fails, the image is hidden and the message moves to the second text
        // view.
        assertEquals(View.GONE, failed.findViewById(R.id.image).getVisibility());
        assertEquals("Hoy hay sorteo", ((TextView) failed.findViewById(R.id.message2)).getText().toString());

        Notification text = push();
        // With no image at all the notification uses the big-text style, so the message is in
        // EXTRA_BIG_TEXT.
        assertEquals("Hoy hay sorteo", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
