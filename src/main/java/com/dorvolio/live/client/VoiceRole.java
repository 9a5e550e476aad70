/*
 * Voice communication roles, each with a string code and a minimum membership level: 40 to speak
 * or chat, 20 to listen.
 */
package com.dorvolio.live.client;

/**
 * Role of user in the voice communication.
 */
public enum VoiceRole {
    BroadcastSpeaker("speaker", 40),
    BroadcastListener("spectator", 20),
    ChatMember("client", 40),
    ;

    private String code;
    private int minMembershipLevel;

    private VoiceRole(String code, int minMembershipLevel) {
        this.code = code;
        this.minMembershipLevel = minMembershipLevel;
    }

    public String getCode() {
        return code;
    }

    public int getMinMembershipLevel() {
        return minMembershipLevel;
    }

    /**
     * Exact, case-sensitive match on code. A null or unknown code throws IllegalArgumentException;
     * for example, "client" gives ChatMember.
     */
    public static VoiceRole getInstance(String code) {
        for (VoiceRole r : VoiceRole.values()) {
            if (r.getCode().equals(code)) {
                return r;
            }
        }
        throw new IllegalArgumentException("Illegal VoiceRole code: " + code);
    }
}
