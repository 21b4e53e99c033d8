/*
 * Fetches metadata lazily: the first getter call runs refreshMeta, which opens the stream, reads
 * one metadata block and caches its fields until setStreamUrl clears them. Later getters read the
 * cache, so refreshMeta must be called again for a newer title. The artist and title getters both
 * split StreamTitle at its first " - ".
 */
package com.tt.inovanex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ICY (Shoutcast / Icecast) metadata of a stream: asks for it with "Icy-MetaData: 1",
 * skips icy-metaint bytes of audio and parses the block that follows, such as
 * "StreamTitle='Artist - Title';".
 */
public class IcyStreamMeta {

    /**
     * Non-greedy up to "';", so in "StreamTitle='Rock 'n' Roll';" the value is "Rock 'n' Roll",
     * while a value holding "';" is cut there.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';");

    private URL streamUrl;
    private Map<String, String> metadata;

    public void setStreamUrl(URL streamUrl) {
        this.metadata = null;
        this.streamUrl = streamUrl;
    }

    public void refreshMeta() throws IOException {
        URLConnection con = streamUrl.openConnection();
        con.setRequestProperty("Icy-MetaData", "1");
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        InputStream stream = con.getInputStream();
        try {
            String metaInt = con.getHeaderField("icy-metaint");
            if (metaInt == null)
                throw new IOException("The stream sends no metadata");
            // A non-numeric header throws NumberFormatException rather than IOException.
            long skip = Long.parseLong(metaInt.trim());
            while (skip > 0) {
                // skip may move fewer bytes than asked, so this loops until all the audio before
                // the block is passed.
                long skipped = stream.skip(skip);
                if (skipped <= 0)
                    throw new IOException("The stream ended before its metadata");
                skip -= skipped;
            }
            // The length byte counts 16-byte units: 2 means 32 bytes and 0 an empty block with no
            // fields; read gives -1 at end of stream, which becomes -16 and is caught below.
            int length = stream.read() * 16;
            if (length < 0)
                throw new IOException("The stream ended before its metadata");
            byte[] block = new byte[length];
            int read = 0;
            while (read < length) {
                int n = stream.read(block, read, length - read);
                if (n < 0)
                    throw new IOException("The stream ended inside its metadata");
                read += n;
            }
            // trim also drops the NUL bytes that pad the block to its 16-byte length.
            metadata = parseMetadata(new String(block, "ISO-8859-1").trim());
        } finally {
            stream.close();
        }
    }

    private static Map<String, String> parseMetadata(String block) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(block);
        while (m.find())
            fields.put(m.group(1), m.group(2));
        return fields;
    }

    private Map<String, String> getMetadata() throws IOException {
        if (metadata == null)
            refreshMeta();
        return metadata;
    }

    public String getStreamTitle() throws IOException {
        String title = getMetadata().get("StreamTitle");
        return title == null ? "" : title.trim();
    }

    /**
     * The part of StreamTitle before " - ", or all of it when there is no separator.
     */
    public String getArtist() throws IOException {
        String title = getStreamTitle();
        int dash = title.indexOf(" - ");
        // For "Artist - Title" this gives "Artist"; for "A - B - C", "A".
        return dash < 0 ? title : title.substring(0, dash).trim();
    }

    /**
     * The part of StreamTitle after the first " - ", or "" when there is no separator.
     */
    public String getTitle() throws IOException {
        String title = getStreamTitle();
        int dash = title.indexOf(" - ");
        return dash < 0 ? "" : title.substring(dash + 3).trim();
    }
}
