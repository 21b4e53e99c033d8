/*
 * Holds one schedule entry as a Sugar ORM row, built from a JSON object and read back through
 * getters by the schedule tabs and, serialized in an intent extra, by the detail screen. Times are
 * stored as milliseconds from SimpleDateFormat parsing, so they sort and format with the same
 * pattern.
 */
package com.tt.inovanex.programation;

import com.orm.SugarRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A programme of the station's schedule, as the config's "programation" array sends it: its id,
 * name, host, "HH:mm" start and end, image and the weekdays it is on air.
 */
public class Programation extends SugarRecord implements Serializable {

    /**
     * The id from the JSON, kept apart from the row id SugarRecord manages.
     */
    private int mId;
    private String name;
    private String locutor;
    private String image;
    private boolean showImage;
    /**
     * "HH:mm" parsed with SimpleDateFormat("HH:mm"), so they compare with a time of day parsed the
     * same way.
     */
    private long startTime;
    /**
     * Same form as startTime; an end after midnight, such as "01:00", is smaller than a "22:00"
     * start.
     */
    private long endTime;
    private boolean lunes, martes, miercoles, jueves, viernes, sabado, domingo;

    public Programation() {
    }

    public Programation(JSONObject json) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        mId = json.getInt("id");
        name = json.getString("name");
        // id, name, start and end are required and throw JSONException when absent; the other
        // fields fall back to "" or false.
        locutor = json.optString("locutor", "");
        image = json.optString("image", "");
        showImage = json.optInt("show_image") == 1;
        // Parses to milliseconds on the epoch day in the default time zone; in UTC, "08:30" gives
        // 30,600,000.
        startTime = format.parse(json.getString("start")).getTime();
        endTime = format.parse(json.getString("end")).getTime();
        lunes = json.optInt("lunes") == 1;
        martes = json.optInt("martes") == 1;
        miercoles = json.optInt("miercoles") == 1;
        jueves = json.optInt("jueves") == 1;
        viernes = json.optInt("viernes") == 1;
        sabado = json.optInt("sabado") == 1;
        domingo = json.optInt("domingo") == 1;
    }

    public int getmId() {
        return mId;
    }

    public String getName() {
        return name;
    }

    public String getLocutor() {
        return locutor;
    }

    public String getImage() {
        return image;
    }

    public boolean showImage() {
        return showImage;
    }

    public long getStart() {
        return startTime;
    }

    public long getEnd() {
        return endTime;
    }

    public boolean isLunes() {
        return lunes;
    }

    public boolean isMartes() {
        return martes;
    }

    public boolean isMiercoles() {
        return miercoles;
    }

    public boolean isJueves() {
        return jueves;
    }

    public boolean isViernes() {
        return viernes;
    }

    public boolean isSabado() {
        return sabado;
    }

    public boolean isDomingo() {
        return domingo;
    }
}
