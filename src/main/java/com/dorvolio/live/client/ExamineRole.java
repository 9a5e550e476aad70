package com.dorvolio.live.client;

/**
 * Examine Board Roles
 */
public enum ExamineRole {
    /**
     * Owner, Student and Observer are listed in this order; code relying on ordinal sees it.
     */
    Owner,
    Student,
    Observer
}
