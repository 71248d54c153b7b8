package com.zennerex.check.model;

/**
 * EventBus event: a type (see the subscribers' switch) and an optional payload.
 */
public class Event {

    private int eventType;
    private Object data;

    public Event(int eventType) {
        this.eventType = eventType;
    }

    public Event(int eventType, Object data) {
        this.eventType = eventType;
        this.data = data;
    }

    public int getEventType() {
        return eventType;
    }

    public Object getData() {
        return data;
    }
}
