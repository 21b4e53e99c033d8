/*
 * Turns each incoming data message into a high-priority notification. The payload's title,
 * message, link and image keys fill one shared NotificationCompat.Builder, and one of three paths
 * decides how it is shown. With img_url, or failing that img_name joined to a fixed server base, a
 * Volley request fetches the bitmap and the notification is posted from its success or error
 * callback, with a custom expanded view from remoteView. With neither key, a BigTextStyle
 * notification is posted at once. Every path posts under the same notification id, so a newer
 * message replaces the one showing.
 */
package com.tt.inovanex.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tt.inovanex.MainActivity;
import com.tt.inovanex.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = getClass().getSimpleName();

    /**
     * Instance field, reset for each message, so a later message on the same service instance
     * still reaches the img_name branch.
     */
    boolean hasImgUrl = false;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.e(TAG, "Llego una notificacion!");
        Log.e(TAG, "From: " + remoteMessage);
        hasImgUrl = false;

        // A missing key gives null. Title and message may stay null, since the builder accepts
        // null text and remoteView hides null parts.
        final String title = remoteMessage.getData().get("title");
        final String message = remoteMessage.getData().get("message");
        String img_url = remoteMessage.getData().get("img_url");
        String img_name = remoteMessage.getData().get("img_name");
        String link = remoteMessage.getData().get("link");

        // A tap opens MainActivity unless link is present and non-empty. A URL in link turns the
        // tap into an ACTION_VIEW on that URI instead.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        if (link != null) {
            if (!link.equals("")) {
                notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            }
        }
        // CLEAR_TOP removes activities stacked above the target if it is already in the task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Built once and captured by the Volley callbacks below, which finish and post it only
        // after the image request completes.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setAutoCancel(true);       //Automatically delete the notification
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setSmallIcon(R.mipmap.ic_logo); //Notification icon
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        assert notificationManager != null;
        notificationManager.cancel(1234);
        // img_url wins over img_name: when both are set, only img_url is fetched.
        if(img_url != null && !img_url.equals("")){
            Log.e(TAG, "opcion 1");
            hasImgUrl = true;
            // A new Volley queue is made per message. The request runs off the main thread and its
            // listeners are delivered back on the main thread.
            RequestQueue requestQueue = Volley.newRequestQueue(MyFirebaseMessagingService.this);
            Log.e(TAG, "Try to load image: " + img_url);
            // Max width and height of 0 ask Volley for the image without scaling. Success passes
            // the bitmap to remoteView with small true. Failure builds the same text without an
            // image and with small false, so a broken image still yields a notification.
            ImageRequest imageRequest = new ImageRequest(
                    img_url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            notificationBuilder.setCustomBigContentView(remoteView(true, title, message, response));
                            notificationManager.notify(1243,notificationBuilder.build());
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "opcion 1 fallo la imagen!");
                            notificationBuilder.setCustomBigContentView(remoteView(false, title, message, null));
                            notificationManager.notify(1243,notificationBuilder.build());
                        }
                    });
            requestQueue.add(imageRequest);
        }else if(!hasImgUrl && img_name != null && !img_name.equals("")){
            Log.e(TAG, "opcion 2");
            // img_name is appended unchanged to the fixed base path.
            String url = "http://app.media-server.example:3001/" + img_name;
            Log.e(TAG, "Try to load image: " + url);

            RequestQueue requestQueue = Volley.newRequestQueue(MyFirebaseMessagingService.this);
            ImageRequest imageRequest = new ImageRequest(
                    url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            notificationBuilder.setCustomBigContentView(remoteView(true, title, message, response));
                            notificationManager.notify(1243,notificationBuilder.build());
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "opcion 2 fallo la imagen!");
                            notificationBuilder.setCustomBigContentView(remoteView(false, title, message, null));
                            notificationManager.notify(1243,notificationBuilder.build());
                        }
                    });
            requestQueue.add(imageRequest);
        }else{
            Log.e(TAG, "opcion 3");
            // Without an image, the expanded view shows the full message under the title and is
            // posted immediately.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title));
            notificationManager.notify(1243, notificationBuilder.build());
        }

    }

    /**
     * Builds the expanded body from the big_notification layout and hides each part whose value is
     * null. small picks the text view: true writes the message to message and hides message2, and
     * false does the reverse. When message is null, neither text view is touched, so both keep the
     * visibility the layout gives them.
     */
    private RemoteViews remoteView(boolean small, String title, String message, Bitmap bitmap){

        Log.i("title", String.valueOf(title));
        Log.i("message", String.valueOf(message));

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.big_notification);

        //Show the image only when there is one
        if(bitmap != null){
            remoteViews.setImageViewBitmap(R.id.image, bitmap);
            remoteViews.setViewVisibility(R.id.image, View.VISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.image, View.GONE);
        }

        //Check if title is not null
        if(title != null){
            remoteViews.setTextViewText(R.id.title, title);
            remoteViews.setViewVisibility(R.id.title, View.VISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.title, View.GONE);
        }

        //Check if message is not null show message
        if(message != null){
            //Show the message in one of the two text views
            if(small){
                remoteViews.setTextViewText(R.id.message, message);
                remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
            }else{
                remoteViews.setViewVisibility(R.id.message, View.GONE);
            }

            if(!small){
                remoteViews.setTextViewText(R.id.message2, message);
                remoteViews.setViewVisibility(R.id.message2, View.VISIBLE);
            }else{
                remoteViews.setViewVisibility(R.id.message2, View.GONE);
            }
        }

        return remoteViews;
    }

}
