package com.obnonix.fakecall.Model;

/**
 * One stored alarm: who calls, and when ("HH mm dd MMM yyyy"). type is "Call" for a call alarm.
 */
public class Dask_Alarm {
    private int id;
    private String name, number, photo, time, type;

    public Dask_Alarm(int id, String name, String number, String photo, String time, String type) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.photo = photo;
        this.time = time;
        this.type = type;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getNumber() { return number; }

    public String getPhoto() { return photo; }

    public String getTime() { return time; }

    public String getType() { return type; }
}
