/*
 * Callbacks reporting player start, pause, stop and error to an observer.
 */
package com.tt.inovanex.interfaces;

public interface PlayerStatusListeners {

    public void onMyPlayerStartPlaying();

    public void onMyPlayerPause();

    public void onMyPlayerStop();

    public void onMyPlayerError();
}
