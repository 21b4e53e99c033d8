package com.tt.inovanex.interfaces;

/**
 * Por cada funcion te avisa si el reproductor hace algo
 */

public interface PlayerListener {

    /**
     * Called when playback starts.
     */
    public void onStartPlaying();

    public void onPlayerPause();

    public void onPlayerStop();

    public void onPlayerError();


}
