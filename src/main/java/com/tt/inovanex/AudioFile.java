package com.tt.inovanex;

/**
 * A recording listed by DroidGarListAudio: file name, duration text and full path.
 */
public class AudioFile {
    private String name;
    private String time;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
