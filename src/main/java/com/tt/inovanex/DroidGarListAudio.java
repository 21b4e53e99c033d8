/*
 * Lists the recordings saved in a per-station folder on external storage, newest first, with each
 * file's duration, and hands them to an adapter that plays them back. While a recording plays, the
 * adapter calls isPlaying, which mutes or unmutes the music stream. The activity keeps that state
 * and re-applies it on each resume after the first. The back key and the up arrow both finish the
 * screen; the back key also stops the adapter's playback first.
 */
package com.tt.inovanex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;

import com.tt.inovanex.utils.DroidGarAudioAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/*
* This class List the Audio Files on the External Storage Directory
* */
public class DroidGarListAudio extends AppCompatActivity implements DroidGarAudioAdapter.OnPlayListener {
    private String TAG = getClass().getSimpleName();
    /**
     * Used only to mute and unmute STREAM_MUSIC in isPlaying.
     */
    private AudioManager am;
    /**
     * True until the first onResume returns, so the resume that follows onCreate does not touch
     * the stream; a later resume unmutes it only when a play has muted it since.
     */
    private boolean ignore = true;
    /**
     * Starts from the intent's "playing" extra (true when absent); after that it holds the
     * negation of the last value passed to isPlaying.
     */
    private boolean isPlaying;
    /**
     * Kept as a field so onKeyDown can stop playback before finishing.
     */
    private DroidGarAudioAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent i = getIntent();
        isPlaying = i.getBooleanExtra("playing", true);

        setContentView(R.layout.activity_droidgar_list_audio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        ListView lv = findViewById(R.id.lv);
        File mediaStorageDir = Environment.getExternalStorageDirectory();
        // The folder is the external storage root joined with the station name stored in default
        // preferences under the radioName string key.
        File files = new File(mediaStorageDir+"/"+sharedPref.getString(getString(R.string.radioName), ""));

        // listFiles returns null when the path is not a readable directory; the null check below
        // then leaves the list empty and the adapter shows no rows.
        File[] list = files.listFiles();
        List<AudioFile> audioFiles = new ArrayList<>();

        if(list != null) {
            // Newest recordings first
            Arrays.sort(list, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // Compares f2 against f1 so that larger lastModified times sort first;
                    // Long.compareTo avoids the overflow a subtraction cast to int could cause.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
            for (File file : list) {
                AudioFile audioFile = new AudioFile();
                audioFile.setName(file.getName());
                String duration = "";
                // Any failure reading metadata, including a missing duration that makes parseLong
                // throw, leaves this row's time blank while the file is still listed.
                try {
                    duration = getDuration(file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioFile.setTime(duration);
                audioFile.setPath(file.getPath());
                audioFiles.add(audioFile);
            }
        }
        // The activity is passed both as the context and as the OnPlayListener that receives
        // play-state changes.
        adapter= new DroidGarAudioAdapter(this, audioFiles, this);
        lv.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Reads the duration in milliseconds and formats it as minutes and seconds without zero
     * padding: for example, 754000 ms gives 754000/60000 = 12 minutes and (754000%60000)/1000 = 34
     * seconds, so the result is "12:34".
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public String getDuration(String path) throws java.io.IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(path);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long time = Long.parseLong(duration);

        long second = (time % 60000) / 1000;
        String seconds = String.valueOf(second);
        String minute = String.valueOf(time / 60000);

        String re = minute+":"+seconds;


        // Frees the retriever's native resources; this is reached only when no earlier step threw.
        mmr.release();
        return re;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!ignore && !isPlaying) {
            isPlaying(isPlaying);
        }
        ignore = false;
    }

    @Override
    public void isPlaying(boolean b) {
        if(b) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }

        // Stores the negation of b; after a play, onResume passes this stored false back to unmute.
        isPlaying = !b;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key acts here: it stops playback and closes the screen. Other keys, such as
        // volume, go on to the platform.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            adapter.stop();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
