/*
 * Posts a form of radio_id, name and message to the station's message API in a background
 * AsyncTask, feeding the progress ProgressHttpEntityWrapper reports into the progress bar. The
 * send button is disabled while a send runs and re-enabled in onPostExecute, which also clears the
 * message and shows a toast when the server answers 200.
 */
package com.tt.inovanex.message;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tt.inovanex.R;
import com.tt.inovanex.utils.ProgressHttpEntityWrapper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the listener's name and message to the station, showing the upload's progress.
 */
public class MessageActivity extends AppCompatActivity {

    private EditText name;
    private EditText message;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        name = findViewById(R.id.name);
        message = findViewById(R.id.message);
        progress = findViewById(R.id.progress);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only message sends nothing; an empty name is still sent.
                if (message.getText().toString().trim().equals(""))
                    return;
                v.setEnabled(false);
                // Not AsyncTask's serial executor, which a running recording holds.
                new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name.getText().toString(), message.getText().toString());
            }
        });
    }

    private class SendMessageTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... fields) {
            try {
                // Name and message are URL-encoded as UTF-8, so "Hola & adiós" becomes
                // "Hola+%26+adi%C3%B3s"; radio_id goes in as the resource holds it.
                String body = "radio_id=" + getString(R.string.radio_id)
                        + "&name=" + URLEncoder.encode(fields[0], "UTF-8")
                        + "&message=" + URLEncoder.encode(fields[1], "UTF-8");
                StringEntity entity = new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED);
                ProgressHttpEntityWrapper wrapper = new ProgressHttpEntityWrapper(entity, new ProgressHttpEntityWrapper.ProgressCallback() {
                    @Override
                    public void progress(float progress) {
                        // The cast truncates, so 99.7 shows as 99.
                        publishProgress((int) progress);
                    }
                });
                HttpURLConnection connection = (HttpURLConnection) new URL("http://api.radioservice.example:3001/api/message/" + getString(R.string.radio_id)).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                // A fixed length lets the connection stream the body as the wrapper writes it
                // rather than buffer it first, so the progress follows the upload.
                connection.setFixedLengthStreamingMode((int) wrapper.getContentLength());
                OutputStream out = connection.getOutputStream();
                wrapper.writeTo(out);
                out.close();
                // Reading the code completes the request; only 200 counts as sent, and any
                // exception, such as a refused connection, also gives false.
                int code = connection.getResponseCode();
                connection.disconnect();
                return code == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Re-enables the button disabled in onClick, on success or failure alike; on failure
            // the message stays for another try.
            findViewById(R.id.send).setEnabled(true);
            if (sent) {
                message.setText("");
                Toast.makeText(MessageActivity.this, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MessageActivity.this, getString(R.string.message_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
