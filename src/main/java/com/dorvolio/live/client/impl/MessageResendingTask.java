/*
 * Base java.util.TimerTask for resending a stored CometD message on behalf of a user. Subclasses
 * supply doRun, and run wraps it so that failures are only logged.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;

import java.util.Map;
import java.util.TimerTask;

public abstract class MessageResendingTask extends TimerTask implements Constants {

    private final String taskId;
    private final SystemUserImpl user;

    private Map<String,Object> cometdMessageData;

    /**
     * All three arguments are required; each null one throws a NullPointerException whose message
     * names it.
     */
    protected MessageResendingTask(String taskId, SystemUserImpl user, Map<String,Object> cometdMessageData) {
        if (taskId == null) {
            throw new NullPointerException("TaskId is null");
        }
        if (user == null) {
            throw new NullPointerException("User is null");
        }
        if (cometdMessageData == null) {
            throw new NullPointerException("CometD message is null");
        }
        this.taskId = taskId;
        this.user = user;
        this.cometdMessageData = cometdMessageData;
    }

    @Override
    public void run() {
        // An exception escaping a TimerTask ends the Timer's thread along with its other scheduled
        // tasks, so every failure from doRun is caught and logged here.
        try {
            doRun();
        }
        catch (Exception x) {
            LOG.error(getClass().getSimpleName()+ " error", x);
        }
    }

    protected abstract void doRun();

    public String getTaskId() {
        return taskId;
    }

    public SystemUserImpl getUser() {
        return user;
    }

    public Map<String,Object> getCometdMessageData() {
        return cometdMessageData;
    }

    /**
     * Two tasks are equal only when they have the same concrete class, task id and user; their
     * message data is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageResendingTask that = (MessageResendingTask) o;
        return taskId.equals(that.taskId) && user.equals(that.user);
    }

    @Override
    public int hashCode() {
        int result = taskId.hashCode();
        result = 31 * result + user.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return taskId + ", cometdMessageData=" + cometdMessageData;
    }
}
