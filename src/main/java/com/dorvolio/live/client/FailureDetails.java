/*
 * Maps failure id strings to fixed connection failure kinds, each with readable text.
 * fromFailureId does the lookup, and toString returns that text.
 */
package com.dorvolio.live.client;

/**
 * List of all possible failure reasons of connection failure
 */
public enum FailureDetails {
    PROTOCOL_VERSION_FAILED("invalid-protocol-version", "Invalid protocol version"),
    AUTH_URL_FAILED("auth-url-failed", "Authentication service failed"),
    PASSWORD_FAILED("password-failed", "Username/password is wrong"),
    ACCOUNT_FAILED("authentication-failed", "Authentication failed"),
    SERVER_STOPPED("server-stopped", "Server is being stopped"),
    USER_KICKED("user-kicked", "User is kicked/banned"),
    SERVER_ERROR("authentication-error", "Unexpected/unknown server error, no further info"),
    /**
     * UNKNOWN has a null id, so fromFailureId can never match it; it is reached only as the
     * fallback.
     */
    UNKNOWN(null, "Internal error: Unknown failure (perhaps server API changed)")
    ;

    private String failureId;
    private String comments;

    /**
     * Does a linear scan of values(). For example, "server-stopped" gives SERVER_STOPPED, while
     * "foo" or null gives UNKNOWN.
     */
    public static FailureDetails fromFailureId(String failureId) {
        FailureDetails rv = UNKNOWN;
        for (FailureDetails p : values()) {
            // The null check skips UNKNOWN and keeps equals off a null id; a null argument just
            // fails every equals.
            if (p.failureId != null && p.failureId.equals(failureId)) {
                rv = p;
                break;
            }
        }
        return rv;
    }

	private FailureDetails(String failureId, String comments) {
		this.failureId = failureId;
		this.comments = comments;
	}

    public String getFailureId() {
        return failureId;
    }

    public String getComments() {
        return comments;
    }

    /**
     * Returns the readable comment rather than the constant name, so concatenation shows text; use
     * name() to get the constant.
     */
    @Override
    public String toString() {
        return this.comments;
    }
}
