/*
 * Callbacks a recorder fires when recording starts, stops or fails.
 */
package com.tt.inovanex.interfaces;

public interface MediaRecorderListener {

    public void onRecordingStart();

    public void onRecordingStop();

    public void onRecordingError();
}
