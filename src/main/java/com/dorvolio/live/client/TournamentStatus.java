/*
 * Tournament states, each tied to a lowercase string form, such as in_progress for InProgress.
 */
package com.dorvolio.live.client;

/**
 * Tournament Status.
 */
public enum TournamentStatus {
    Scheduled("scheduled"),
    Registration("registration"),
    Advancing("advancing"),
    Cancelled("cancelled"),
    Closed("closed"),

    InProgress("in_progress"),
    Finished("finished");

    private String value;

    TournamentStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear search over the constants with a case-sensitive match. Null input returns null, and a
     * string matching no value, such as "started", throws IllegalArgumentException.
     */
    public static TournamentStatus getInstance(String stringValue) {
        for (TournamentStatus tournamentStatus : values()) {
            if (null == stringValue) {
                return null;
            }
            if (stringValue.equals(tournamentStatus.getValue())) {
                return tournamentStatus;
            }
        }
        throw new IllegalArgumentException(
                "No such " + TournamentStatus.class.getSimpleName() + ": " + stringValue);
    }
}
