package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheStationFromItsConfig() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host host = new Host();
        MainActivity a = host.startMain();
        assertEquals("CARGANDO", text(a, R.id.state));
        assertTrue(host.waitFor(20000, () -> text(a, R.id.state).equals("EN VIVO")));
        assertEquals("Radio Inovanex", text(a, R.id.radio_name_banner));
        assertTrue(host.waitFor(20000, () -> !text(a, R.id.tv_artist).isEmpty()));
        System.out.println(text(a, R.id.tv_artist) + " / " + text(a, R.id.tv_song));
    }
}
