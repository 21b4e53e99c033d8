/*
 * Backs a list view of AudioFile rows, each of which offers play, share and delete actions.
 * getView builds a fresh row for each position, shows the file's name and time, and ties the three
 * buttons to that row's file. Play and share pass the file URI to other apps through intents, and
 * play then notifies the OnPlayListener. Delete removes the file from disk and, only when that
 * works, removes it from the list and refreshes the view. stop releases the MediaPlayer field if
 * one is held.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.AudioFile;
import com.tt.inovanex.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DroidGarAudioAdapter extends ArrayAdapter<AudioFile> {
    private String TAG = getClass().getSimpleName();

    private Context context;
    private OnPlayListener onPlayListener;
    private List<AudioFile> audioFiles;
    private MediaPlayer mPlayer;

    /**
     * ArrayAdapter keeps the list it is given, so remove() in delete shrinks the same list that
     * getCount and getView read.
     */
    public DroidGarAudioAdapter(Context context, List<AudioFile> audioFiles, OnPlayListener onPlayListener) {
        super(context, android.R.layout.simple_list_item_1, audioFiles);
        this.context = context;
        this.audioFiles = audioFiles;
        this.onPlayListener = onPlayListener;
    }

    /**
     * Clears the field after release, so a second call finds it null and does nothing.
     */
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public int getCount() {
        return audioFiles.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so each call inflates a new row.
        View view = inflater.inflate(R.layout.row_droidgar_audio_file, parent, false);

        // Held as final so the click listeners below act on this row's file, not on whatever
        // position is shown later.
        final AudioFile audioFile = audioFiles.get(position);

        TextView name = view.findViewById(R.id.name);
        name.setText(audioFile.getName());

        TextView time = view.findViewById(R.id.time);
        time.setText(audioFile.getTime());

        View delete = view.findViewById(R.id.action_delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                delete(audioFile);
            }
        });

        View share = view.findViewById(R.id.action_share);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                share(audioFile.getPath());
            }
        });

        final View action_play = view.findViewById(R.id.action_play);
        action_play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // A failure is only printed; the listener is then not told that playback
                    // started.
                    play(audioFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Plays the file and warns the caller
     *
     * @param audioFile
     * @throws IOException
     */
    private void play(AudioFile audioFile) throws IOException {

        Intent playIntent = new Intent();
        playIntent.setAction(Intent.ACTION_VIEW);
        File audioFileUrl = new File(audioFile.getPath());
        playIntent.setDataAndType(Uri.fromFile(audioFileUrl), "audio/*");
        context.startActivity(playIntent);

        /* To warn about listen to file*/
        onPlayListener.isPlaying(true);

    }

    /**
     * Share the DroidGar audio file
     *
     * @param path
     */
    private void share(String path) {
        // The chooser lets the user pick the target app; the file travels as EXTRA_STREAM.
        Uri uri = Uri.fromFile(new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareIntent, "Share Sound File"));
    }

    /**
     * Delete the DroidGar audio file from disk
     *
     * @param audioFile
     */
    private void delete(AudioFile audioFile) {
        File file = new File(audioFile.getPath());
        // The list is changed only after the file is really gone from disk; on failure the row
        // stays and a longer toast is shown.
        boolean deleted = file.delete();
        if (deleted) {
            Toast.makeText(context, context.getString(R.string.audioborrado), Toast.LENGTH_SHORT).show();
            remove(audioFile);
            notifyDataSetChanged();
        } else {
            Toast.makeText(context, context.getString(R.string.audionoborrado), Toast.LENGTH_LONG).show();
        }
    }

    public interface OnPlayListener {
        void isPlaying(boolean playing);
    }
}
