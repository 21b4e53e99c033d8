/*
 * Records a network audio stream into a file on external storage. startRecord reads the stream URL
 * and a folder name from the default shared preferences, and starts a background task only when
 * the URL is non-empty. That task copies the stream into a fixed temporary file in that folder
 * until the stream ends or the shared stopRecord flag is set. The listener is told of the start
 * and of progress on the UI thread; at the end the temporary file is renamed with a timestamp and
 * the listener gets its relative path or null.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder {
    private String TAG = getClass().getSimpleName();

    private Context context;
    /**
     * Set by stopRecord() on the caller's thread and read by the copy loop between reads; the task
     * resets it to false after the loop, so the next recording starts unflagged.
     */
    private boolean stopRecord = false;

    private SharedPreferences sharedPref;
    private RecorderListener recorderListener;
    private TextView textView;

    private String radioName;

    public AudioRecorder(Context context, RecorderListener recorderListener, TextView textView) {
        this.context = context;
        this.recorderListener = recorderListener;
        this.textView = textView;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void startRecord() {
        // An empty default stands for no stored URL; the task is then not started, so no listener
        // callback fires at all.
        String url = sharedPref.getString(context.getString(R.string.streamUrl), "");
        // Read at each start: on the first start the name is stored after this recorder is built.
        radioName = sharedPref.getString(context.getString(R.string.radioName), "");

        if (!url.equals("")) {
            new DownloadFileAsync().execute(url);
        }
    }

    /**
     * Resolves mainPath against the external storage root; returns true when the folder already
     * exists or was created, false only when mkdirs fails.
     */
    private static boolean createDirIfNotExists(String mainPath) {
        boolean ret = true;

        File file = new File(Environment.getExternalStorageDirectory(), mainPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("siskit_radio", " > createDirIfNotExists > CANNOT BE CREATED!");
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Only raises the flag; the loop sees it after its next read, and the bytes from that read are
     * not written.
     */
    public void stopRecord() {
        this.stopRecord = true;
    }

    /**
     * Takes the stream URL; each progress item is a pair whose first slot is a progress value and
     * whose second slot marks the start event.
     */
    private class DownloadFileAsync extends AsyncTask<String, Object, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;

            try {

                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                String directory = radioName;
                createDirIfNotExists(directory);

                String temporalFileName = "temporal.mp3";

                InputStream input = new BufferedInputStream(conexion.getInputStream());
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + directory + "/" + temporalFileName);

                // With three bytes, each read returns at most three bytes, and every read
                // publishes one progress update.
                byte data[] = new byte[3];

                long total = 0;
                // A null first slot and a non-null second slot make onProgressUpdate report only
                // the start of the recording.
                publishProgress(null, textView);
                while ((count = input.read(data)) != -1 && !stopRecord) {
                    total += count;
                    // The cast comes before the multiplication, so after 6 bytes the value sent is
                    // 600.
                    publishProgress((int) total * 100, null);
                    output.write(data, 0, count);
                }

                // Cleared here so a stop request affects only the recording that was running.
                stopRecord = false;

                output.flush();
                output.close();
                input.close();

                Log.d("siskit_record", TAG + " > saved!");
            } catch (Exception e) {
                // Any failure is only printed; onPostExecute still runs and reports what was saved.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread; each slot is checked on its own, so one update can report the
         * start, progress, or both.
         */
        protected void onProgressUpdate(Object... object) {

            if (object[1] != null)
                recorderListener.onStartRecord(textView);

            if (object[0] != null) {
                recorderListener.onProgressRecord((int) object[0]);
            }
        }

        @Override
        protected void onPostExecute(String unused) {


            // Hyphens replace colons in the time part, so the name becomes "Grab dd-MM-yy
            // HH-mm-ss.mp3".
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH-mm-ss");
            String currentDatedTime = sdf.format(new Date());

            String fileName = "Grab " + currentDatedTime + ".mp3";

            String directory = radioName;
            String temporalFileName = "temporal.mp3";

            File dir = Environment.getExternalStorageDirectory();

            // Renombrar el archivo temporal con la fecha actual
            if (dir.exists()) {
                File from = new File(dir + "/" + directory + "/", temporalFileName);
                File to = new File(dir + "/" + directory + "/", fileName);

                // When the temporary file was never created, no rename is tried and the check
                // below reports that nothing was saved.
                if (from.exists()) {
                    boolean flag = from.renameTo(to);
                    if (!flag) {
                        Toast.makeText(context, "No se pudo renombrar el archivo", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // The name given is relative to external storage, as the listener deletes it there;
            // null when nothing was saved, as when the stream or the folder could not be opened.
            boolean saved = new File(dir + "/" + directory + "/", fileName).exists();
            if (!saved)
                Toast.makeText(context, "No se pudo grabar", Toast.LENGTH_SHORT).show();
            recorderListener.onFinishRecord(textView, saved ? directory + "/" + fileName : null);
        }

    }

    /**
     * All three callbacks run on the UI thread: the first two from onProgressUpdate, the last from
     * onPostExecute.
     */
    public interface RecorderListener {
        void onStartRecord(TextView textView);

        void onProgressRecord(int value);

        /** fileName is null when no recording was saved. */
        void onFinishRecord(TextView textView, String fileName);
    }
}
