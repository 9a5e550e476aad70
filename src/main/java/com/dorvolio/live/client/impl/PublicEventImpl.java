/*
 * Holds one item of the public event list as values set once in the constructor and read back
 * through the getters; toString prints every field, serverTime included.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.PublicEvent;
import com.dorvolio.live.client.PublicEventType;
import com.dorvolio.live.client.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Public event item (a game, an examine board or a tournament) of the event list.
 */
public class PublicEventImpl implements PublicEvent {
    private final String id;
    private final PublicEventType type;
    private final String title;
    private final List<User> users;
    private final String status;
    private final String serverTime;
    private final String date;
    private final Map<String, Object> extraParams;

    public PublicEventImpl(String id, PublicEventType type, String title, Collection<User> users, String status,
                           String serverTime, String date, Map<String, Object> extraParams) {
        this.id = id;
        this.type = type;
        this.title = title;
        // The users are copied into a list this object owns, so later changes to the caller's
        // collection do not show here. A null collection fails in this copy.
        this.users = new ArrayList<User>(users);
        this.status = status;
        this.serverTime = serverTime;
        this.date = date;
        // The map reference is stored as given, so the caller and this event share the same map.
        this.extraParams = extraParams;
    }

    public String getId() {
        return id;
    }

    public PublicEventType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public List<User> getUsers() {
        // Gives back the copied list itself, so a caller that adds to it changes this event's
        // users.
        return users;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    @Override
    public String toString() {
        return "PublicEvent{id=" + id + ", type=" + type + ", title=" + title + ", users=" + users + ", status=" + status
                + ", serverTime=" + serverTime + ", date=" + date + ", extraParams=" + extraParams + "}";
    }
}
