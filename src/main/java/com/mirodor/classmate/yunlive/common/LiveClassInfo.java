/*
 * Holds one live class as the constructor receives it. There are no setters, so the fields keep
 * their constructor values. The getters cover only some of the fields: id, creator id and name,
 * name, status, playR, playF, class name, and start and end times. getCreaterId and getCreatorName
 * return the userId and userName fields.
 */
package com.mirodor.classmate.yunlive.common;

/**
 * Immutable holder of one live class, as the server's liveList gives it. Times are in seconds.
 */
public class LiveClassInfo {
    private int id;
    private int userId;
    private String userName;
    private int schoolId;
    private int room;
    private String name;
    private int status;
    private String playR;
    private String playF;
    private String playM;
    private String stream;
    private int clsId;
    private String clsName;
    private long orderTime;
    private long startTime;
    private long endTime;
    private String url;
    private String chatUrl;

    /**
     * The arguments are assigned in the order they are declared. Neighbours share a type, such as
     * id, userId, schoolId and room, or playR, playF, playM and stream, so swapped arguments still
     * compile and land in the wrong field.
     */
    public LiveClassInfo(int id, int userId, String userName, int schoolId, int room,
            String name, int status, String playR, String playF, String playM, String stream,
            int clsId, String clsName, long orderTime, long startTime, long endTime,
            String url, String chatUrl) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.schoolId = schoolId;
        this.room = room;
        this.name = name;
        this.status = status;
        this.playR = playR;
        this.playF = playF;
        this.playM = playM;
        this.stream = stream;
        this.clsId = clsId;
        this.clsName = clsName;
        this.orderTime = orderTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.url = url;
        this.chatUrl = chatUrl;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns userId, the user who created the class.
     */
    public int getCreaterId() {
        return userId;
    }

    public String getCreatorName() {
        return userName;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getPlayR() {
        return playR;
    }

    public String getPlayF() {
        return playF;
    }

    public String getClsName() {
        return clsName;
    }

    /**
     * Seconds, so a class lasting 45 minutes has endTime minus startTime equal to 2700.
     */
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
