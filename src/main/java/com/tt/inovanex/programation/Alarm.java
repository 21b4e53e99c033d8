/*
 * Sugar ORM record of a set reminder. programing holds the program id the adapter matches, and
 * active is set true on creation.
 */
package com.tt.inovanex.programation;

import com.orm.SugarRecord;

public class Alarm extends SugarRecord {

    private int programing;
    private boolean active;

    public int getPrograming() {
        return programing;
    }

    public void setPrograming(int programing) {
        this.programing = programing;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
