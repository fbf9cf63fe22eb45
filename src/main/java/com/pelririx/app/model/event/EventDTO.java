package com.pelririx.app.model.event;

/**
 * Fields every event on the event socket carries: the event type name, a client-made id and a
 * time in epoch milliseconds (0 unless set).
 */
public class EventDTO {
    private String type;
    private String id;
    private long time;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "type='" + type + '\'' +
                ", id='" + id + '\'' +
                ", time=" + time +
                '}';
    }
}
