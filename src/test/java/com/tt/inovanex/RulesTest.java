/*
 * Unit checks of the two parsers the screens depend on: Programation, built from a schedule JSON
 * object, and IcyStreamMeta, which reads the title from the stream. Programation is checked for
 * times, day flags, id and the exceptions bad input raises. IcyStreamMeta is checked for splitting
 * the title, for a title without a separator, and for a URL with no metadata.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.utils.IcyStreamMeta;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/** The parsing the screens rest on: the schedule's programmes and the stream's ICY title. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Host host = new Host();

    @Test
    public void programmeTimesAndDays() throws Exception {
        JSONObject json = MainActivityTest.programme(5, "Tango", "21:30", "23:00", 0).put("martes", 1);
        Programation p = new Programation(json);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // Start and end equal the millis that a bare HH:mm parse gives, so only the time of day
        // counts when they are compared.
        assertEquals(format.parse("21:30").getTime(), p.getStart());
        assertEquals(format.parse("23:00").getTime(), p.getEnd());
        // Only martes was switched to 1, on top of days that were all 0.
        assertTrue(p.isMartes());
        assertFalse(p.isLunes() || p.isDomingo());
        assertEquals(5, p.getmId());

        try {
            // A start that is not in HH:mm form comes out of the constructor as ParseException.
            new Programation(json.put("start", "tarde"));
            fail();
        } catch (ParseException expected) {
        }
        try {
            // A JSON null end or a non-numeric id ends in JSONException; start is reset first so
            // that the time parse cannot throw before either of them.
            new Programation(json.put("start", "21:30").put("end", JSONObject.NULL).put("id", "x"));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void icyTitleSplitsIntoArtistAndSong() throws Exception {
        IcyStreamMeta meta = new IcyStreamMeta();
        meta.setStreamUrl(new URL("http://app.media-server.example:3001/live"));
        // Reading the live stream's metadata gives the playlist's first entry, split at " - " into
        // artist and song.
        meta.refreshMeta();
        assertEquals("Los Andes - Camino del Sol", meta.getStreamTitle());
        assertEquals("Los Andes", meta.getArtist());
        assertEquals("Camino del Sol", meta.getTitle());

        // A line without the separator leaves the whole line as the artist and the song empty.
        Host.station.playlist = Files.write(Files.createTempFile("playlist", ".txt"), "Solo En Vivo\n".getBytes()).toFile();
        meta.refreshMeta();
        assertEquals("Solo En Vivo", meta.getArtist());
        assertEquals("", meta.getTitle());

        // A PNG URL carries no ICY metadata, and refreshMeta reports this as an IOException.
        meta.setStreamUrl(new URL("http://app.media-server.example:3001/image/push.png"));
        try {
            meta.refreshMeta();
            fail();
        } catch (IOException expected) {
        }
    }
}
