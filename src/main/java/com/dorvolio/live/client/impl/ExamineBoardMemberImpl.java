/*
 * Links a user to an examine role and a muted flag on an examine board, with the user required.
 * Equality and hashing use only the user.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.ExamineBoardMember;
import com.dorvolio.live.client.ExamineRole;
import com.dorvolio.live.client.User;

public class ExamineBoardMemberImpl implements ExamineBoardMember {

    private User user;
    private ExamineRole role;
    private Boolean muted;

    /**
     * Role and muted may be null; only a null user is rejected.
     */
    public ExamineBoardMemberImpl(User user, ExamineRole role, Boolean muted) {
        if (user == null) {
            throw new NullPointerException("User must not be null");
        }
        this.user = user;
        this.role = role;
        this.muted = muted;
    }

    public User getUser() {
        return user;
    }

    public ExamineRole getRole() {
        return role;
    }

    public Boolean isMuted() {
        return muted;
    }

    /**
     * Role and muted are ignored, so a member compares equal to any member with an equal user.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExamineBoardMemberImpl that = (ExamineBoardMemberImpl) o;
        return user.equals(that.user);
    }

    public int hashCode() {
        return user.hashCode();
    }

    /**
     * A null role is printed as "Exited/Disconnected/Kicked-out".
     */
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "user=" + user.getUsername() +
                ", role=" + (role == null ? "Exited/Disconnected/Kicked-out" : role) +
                ", muted=" + muted +
                '}';
    }
}
