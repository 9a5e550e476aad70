/*
 * Holds one chat message: a required id, an optional timestamp, author, text and vulgar flag, and
 * four optional maps of Long to Long. Every constructor goes through the setters, so the id null
 * check also applies at construction. Equality and hashing use only the id.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.ChatMessage;
import com.dorvolio.live.client.impl.util.DateTimeUtils;

import java.util.Date;
import java.util.Map;

/**
 * Chat message implementation
 */
public class ChatMessageImpl implements ChatMessage {

    /**
     * Never null once construction succeeds, because setId rejects null; equals and hashCode
     * dereference it without a check.
     */
    private Long id;
    private Date dateTime;
    private UserImpl author;
    private String message;
    private boolean vulgar;
    /**
     * The four latency maps are stored as the exact references passed in and may be null; toString
     * leaves them out.
     */
    private Map<Long, Long> latencies;
    private Map<Long, Long> usLatencies;
    private Map<Long, Long> moveLatencies;
    private Map<Long, Long> usMoveLatencies;

    /**
     * Shorter form for messages without latency data; all four maps end up null.
     */
    public ChatMessageImpl(Long id, Date dateTime, UserImpl author, String message, boolean vulgar) {
        this(id, dateTime, author, message, vulgar, null, null, null, null);
    }

    public ChatMessageImpl(Long id, Date dateTime, UserImpl author, String message, boolean vulgar,
                           Map<Long, Long> latencies, Map<Long, Long> usLatencies,
                           Map<Long, Long> moveLatencies, Map<Long, Long> usMoveLatencies) {
        // Runs first, so a null id throws NullPointerException before any other field is assigned.
        setId(id);
        setDateTime(dateTime);
        setAuthor(author);
        setMessage(message);
        setVulgar(vulgar);
        setLatencies(latencies);
        setUsLatencies(usLatencies);
        setMoveLatencies(moveLatencies);
        setUsMoveLatencies(usMoveLatencies);
    }

    public Long getId() {
        return id;
    }

    /**
     * Throws instead of storing null, which keeps equals and hashCode from failing later.
     */
    public void setId(Long id) {
        if (id == null) {
            throw new NullPointerException("Message ID is null");
        }
        this.id = id;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public UserImpl getAuthor() {
        return author;
    }

    public void setAuthor(UserImpl author) {
        this.author = author;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isVulgar() {
        return vulgar;
    }

    public void setVulgar(boolean vulgar) {
        this.vulgar = vulgar;
    }

    public Map<Long, Long> getLatencies() {
        return latencies;
    }

    public void setLatencies(Map<Long, Long> latencies) {
        this.latencies = latencies;
    }

    public Map<Long, Long> getUsLatencies() {
        return usLatencies;
    }

    public void setUsLatencies(Map<Long, Long> usLatencies) {
        this.usLatencies = usLatencies;
    }

    public Map<Long, Long> getMoveLatencies() {
        return moveLatencies;
    }

    public void setMoveLatencies(Map<Long, Long> moveLatencies) {
        this.moveLatencies = moveLatencies;
    }

    public Map<Long, Long> getUsMoveLatencies() {
        return usMoveLatencies;
    }

    public void setUsMoveLatencies(Map<Long, Long> usMoveLatencies) {
        this.usMoveLatencies = usMoveLatencies;
    }

    /**
     * Two messages are equal when their ids match, even if text, author or latency maps differ;
     * getClass() keeps subclass instances from matching this class.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatMessageImpl that = (ChatMessageImpl) o;
        return id.equals(that.id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Shows the author only by username and formats the date through DateTimeUtils.fromTime; a
        // null date, author or text is printed as null instead of being dereferenced.
        return new StringBuilder()
                .append(getClass().getSimpleName()).append("{")
                .append("id=").append(id)
                .append(", dateTime=").append(dateTime != null ? DateTimeUtils.fromTime(dateTime) : null)
                .append(", author").append(author != null ? ".username=\"" + author.getUsername() + "\"" : "=null")
                .append(", message=").append(message != null ? "\"" + message + "\"" : null)
                .append(", vulgar=").append(vulgar)
                .append("}")
                .toString();
    }
}
