/*
 * Reads the Programation passed as the "data" serializable extra and fills the name, host, time
 * range and image views from it.
 */
package com.tt.inovanex.programation;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tt.inovanex.R;

import java.text.SimpleDateFormat;

/**
 * Shows one programme, handed in the "data" extra: image, name, host and times.
 */
public class ProgramationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programation);
        Programation p = (Programation) getIntent().getSerializableExtra("data");
        // The same pattern the times were parsed with, so an "08:30" start shows as "08:30h".
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        ((TextView) findViewById(R.id.name)).setText(p.getName());
        ((TextView) findViewById(R.id.locutor)).setText(p.getLocutor());
        ((TextView) findViewById(R.id.time)).setText(dateFormat.format(p.getStart()) + "h - " + dateFormat.format(p.getEnd()) + "h");
        // The image field is appended to the server's image path as it stands; Glide loads it into
        // the view asynchronously.
        Glide.with(this).load("http://app.media-server.example:3001/image/" + p.getImage()).into((ImageView) findViewById(R.id.iv));
    }
}
