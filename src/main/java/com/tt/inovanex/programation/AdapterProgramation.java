/*
 * Fills each schedule row with a program's name, locutor, time range and image, and lets the user
 * set or clear a daily reminder for it. A reminder lives in two places that the row keeps in step:
 * a repeating AlarmManager broadcast to AlarmProgramStartReceiver, keyed by the program id as the
 * Intent action, and an Alarm row saved with Sugar ORM. The alarms field is reloaded from the
 * database on each getView and after a reminder is set, and both click handlers read it. Which of
 * the two bell icons shows tells whether a saved Alarm matches the program.
 */
package com.tt.inovanex.programation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tt.inovanex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdapterProgramation extends ArrayAdapter<Programation> {

    /**
     * Shared by all rows. Each getView overwrites it, and the click listeners read whatever list
     * it holds at the moment of the tap.
     */
    private List<Alarm> alarms;

    /**
     * Passes 0 as the layout resource because getView inflates programation_row itself.
     */
    AdapterProgramation(Context context, List<Programation> programations) {
        super(context, 0, programations);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        //Get the item of this row
        final Programation programation = getItem(position);

        //Get alarms from db
        alarms = Alarm.listAll(Alarm.class);

        //Get view of the list
        if(convertView == null){
            // Inflated only when no recycled row is offered. A reused view keeps its old listeners
            // and icon visibilities until they are reset below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.programation_row, parent, false);
        }

        //Set color
        if(position%2 == 0){
            // Rows alternate by position: 0, 2, 4 get barra_color and 1, 3 get fondo_color2. The
            // colour is set every time because views are recycled.
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.barra_color));
        }else{
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.fondo_color2));
        }

        //Get elements from the xml
        TextView name = convertView.findViewById(R.id.name);
        TextView locutor = convertView.findViewById(R.id.locutor);
        TextView time = convertView.findViewById(R.id.time);
        final ImageView image = convertView.findViewById(R.id.iv);
        assert programation != null;
        // The image URL is the fixed server image path plus the program's image value.
        String url = "http://app.media-server.example:3001/image/" + programation.getImage();

        //Get elements from the xml
        ImageButton info = convertView.findViewById(R.id.info);

        //Open the program details
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getContext(), ProgramationActivity.class);
                intent.putExtra("data", programation);
                getContext().startActivity(intent);
            }
        });

        final ImageView alarm = convertView.findViewById(R.id.alarm);
        final ImageView alarmset = convertView.findViewById(R.id.alarmset);

        // Shows the set icon if any saved Alarm has this program id. Each non-matching entry
        // resets to the unset icon, so the result is right either way. With ids 3 and 7 saved, row
        // 7 is reset at 3, then flipped and stopped at 7.
        for(int i = 0; i < alarms.size(); i++){
            if(alarms.get(i).getPrograming() == programation.getmId()){
                alarm.setVisibility(View.GONE);
                alarmset.setVisibility(View.VISIBLE);
                break;
            }else{
                alarm.setVisibility(View.VISIBLE);
                alarmset.setVisibility(View.GONE);
            }
        }

        // An empty list skips the loop entirely, so this gives a recycled row the unset icon.
        if(alarms.size() == 0){
            alarm.setVisibility(View.VISIBLE);
            alarmset.setVisibility(View.GONE);
        }

        alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                Calendar calendar = Calendar.getInstance();
                // Only the time of day is kept from the start time; the date comes from today's
                // Calendar. Example: a start at 21:30 on any day gives today at 21:30:01, or
                // tomorrow when that has passed.
                String startTime = dateFormat.format(new Date(programation.getStart()));
                String[] splitTime = startTime.split(":");

                if(splitTime.length >= 1){
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(splitTime[0]));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(splitTime[1]));
                    calendar.set(Calendar.SECOND, 1);
                    if (calendar.before(Calendar.getInstance()))
                        calendar.add(Calendar.DAY_OF_MONTH, 1);

                    int hora = calendar.get(Calendar.HOUR_OF_DAY);
                    int min = calendar.get(Calendar.MINUTE);
                    Log.e("asd", " alarma puesta a las " + hora + ":" + min);
                    AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(getContext(), AlarmProgramStartReceiver.class);
                    // Lets the broadcast reach the app even while its package is in the stopped
                    // state.
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.putExtra("data", programation);
                    // The receiver reads this action back to look up the program in the database.
                    intent.setAction("" + programation.getmId());

                    // Request code 0 for every program: the action tells them apart.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
                    // Repeat the alarm every day at the program start time
                    assert alarmMgr != null;
                    // Repeats every 24 h from the next start time: tomorrow's when today's has passed.
                    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, pendingIntent);

                    // The saved row is what later getView calls use to show the set icon.
                    Alarm newAlarm = new Alarm();
                    newAlarm.setPrograming(programation.getmId());
                    newAlarm.setActive(true);
                    newAlarm.save();
                    // Reloaded so the alarmset handler, which reads this field, finds the new row
                    // before any further getView.
                    alarms = Alarm.listAll(Alarm.class);

                    alarm.setVisibility(View.GONE);
                    alarmset.setVisibility(View.VISIBLE);

                }
            }
        });
        
        alarmset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancels the broadcast and deletes every saved Alarm with this program id. Extras
                // take no part in PendingIntent matching, so only the target and action must
                // agree.
                for(int i =0 ; i < alarms.size(); i++){
                    if(alarms.get(i).getPrograming() == programation.getmId()){
                        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                        // The same action as when the alarm is created, so the PendingIntent matches.
                        Intent intent = new Intent(getContext(), AlarmProgramStartReceiver.class);
                        intent.putExtra("data", programation);
                        intent.setAction("" + programation.getmId());
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);

                        assert alarmMgr != null;
                        alarmMgr.cancel(pendingIntent);

                        Alarm a = alarms.get(i);
                        a.delete();
                        alarm.setVisibility(View.VISIBLE);
                        alarmset.setVisibility(View.GONE);
                    }
                }




            }
        });
        //Set data into elements
        name.setText(programation.getName().trim());
        // Both texts are trimmed before display, so a null name or locutor would throw here.
        locutor.setText(programation.getLocutor().trim());

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        // Start and end are epoch milliseconds shown as 24-hour times, so a row reads like 21:30h
        // - 23:00h.
        String start = dateFormat.format(programation.getStart());
        String end = dateFormat.format(programation.getEnd());
        time.setText(start + "h - " + end + "h");

        // Glide loads the image asynchronously and binds the request to this ImageView, so a
        // recycled row drops its earlier load.
        Glide.with(getContext()).load(url).into(image);
        return convertView;
    }
}
