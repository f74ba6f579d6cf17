/*
 * Immutable record of one recorded class. The constructor sets all ten fields once and getters
 * only read them back. There is no validation, so nulls and any numeric values pass through
 * unchanged.
 */
package com.mirodor.classmate.yunlive.common;

public class RecordClassInfo {
    private int recId;
    private int liveId;
    private String name;
    private int status;
    private String userName;
    private String recUrl;
    private float duration;
    private int startTime;
    private int endTime;
    private String clsName;

    /**
     * Arguments follow the field order. recId, liveId, status, startTime and endTime are all int,
     * so two of them swapped by mistake still compile and are stored without complaint.
     */
    public RecordClassInfo(int recId, int liveId, String name, int status,
            String userName, String recUrl, float duration, int startTime,
            int endTime, String clsName) {
        this.recId = recId;
        this.liveId = liveId;
        this.name = name;
        this.status = status;
        this.userName = userName;
        this.recUrl = recUrl;
        this.duration = duration;
        this.startTime = startTime;
        this.endTime = endTime;
        this.clsName = clsName;
    }

    public int getRecId() {
        return recId;
    }

    public int getLiveId() {
        return liveId;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }

    public String getRecUrl() {
        return recUrl;
    }

    public float getDuration() {
        return duration;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public String getClsName() {
        return clsName;
    }
}
