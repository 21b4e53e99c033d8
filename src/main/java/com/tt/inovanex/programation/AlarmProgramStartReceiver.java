/*
 * Handles the daily reminder broadcast scheduled from the schedule list. It finds the program
 * whose id is the Intent action and rebuilds today's start time from the stored start. It notifies
 * only if that time of day has not yet passed and isValidDay says the program airs today. The
 * notification is posted from a Glide callback once the program image arrives as a bitmap, so it
 * always carries that image as its large icon.
 */
package com.tt.inovanex.programation;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.MainActivity;
import com.tt.inovanex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmProgramStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.e("asd", "Alarma suena!");

        // Looks up the program by the id stored as the Intent action; if no row matches, as when
        // the program has left the schedule, there is nothing to announce.
        final Programation p = Select.from(Programation.class).where(Condition.prop("m_id").eq(intent.getAction())).first();
        if (p == null)
            return;

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        // The current hour and minute are taken here and compared with the start below.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        Log.e("hora", "hora actual " + hour + ":" + minute);

        Calendar calendar = Calendar.getInstance();
        // Only the HH:mm of the start is kept and placed on today's Calendar, so a start stored
        // with any date compares by time of day.
        String startTime = dateFormat.format(new Date(p.getStart()));
        String[] splitTime = startTime.split(":");

        if(splitTime.length >= 1){
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(splitTime[0]));
            calendar.set(Calendar.MINUTE, Integer.valueOf(splitTime[1]));
            calendar.set(Calendar.SECOND, 1);

            int alarmHour = calendar.get(Calendar.HOUR_OF_DAY);
            int alarmMinute = calendar.get(Calendar.MINUTE);

            Log.e("hora", "hora alarma " + alarmHour + ":" + alarmMinute);
            // Compared as minutes of the day, so at 20:50 an alarm for 21:10 still notifies, while
            // one whose start has passed does not.
            if(hour * 60 + minute <= alarmHour * 60 + alarmMinute && isValidDay(p)){
                final String name = p.getName();
                final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String url = "http://app.media-server.example:3001/image/" + p.getImage();



                // Only onResourceReady is overridden, so if the image fails to load, no
                // notification is posted.
                Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // Built inside the callback because the large icon is the loaded
                                // bitmap.
                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(context, "")
                                                .setSmallIcon(R.mipmap.ic_logo)
                                                .setLargeIcon(resource)
                                                .setContentTitle("Tu programa favorito esta por comenzar")
                                                .setContentText(name)
                                                .setOngoing(false)
                                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                                .setAutoCancel(true);

                                Intent i = new Intent(context, MainActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity
                                // forward instead of stacking a new one.
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
                                // Set the intent that will fire when the user taps the notification
                                mBuilder.setContentIntent(pendingIntent);

                                // A fixed id means a newer reminder replaces one still shown.
                                mNotifyMgr.notify(112312345, mBuilder.build());
                            }
                        });
            }
        }
    }

    /**
     * Maps today's DAY_OF_WEEK to the program's matching day flag. For example, on a Wednesday it
     * returns isMiercoles(). The result stays false unless a branch sets it.
     */
    public boolean isValidDay(Programation p){

        Calendar c = Calendar.getInstance();
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        boolean bOK=false;

        if( Calendar.MONDAY == dayOfWeek)
        {
            bOK= p.isLunes();
        }
        else if( Calendar.TUESDAY == dayOfWeek)
        {
            bOK= p.isMartes();
        }
        else if( Calendar.WEDNESDAY == dayOfWeek)
        {
            bOK= p.isMiercoles();
        }
        else if( Calendar.THURSDAY == dayOfWeek)
        {
            bOK= p.isJueves();
        }
        else if( Calendar.FRIDAY == dayOfWeek)
        {
            bOK= p.isViernes();
        }
        else if( Calendar.SATURDAY == dayOfWeek)
        {
            bOK= p.isSabado();
        }
        else if( Calendar.SUNDAY == dayOfWeek)
        {
            bOK= p.isDomingo();
        }
        return bOK;
    }
}
