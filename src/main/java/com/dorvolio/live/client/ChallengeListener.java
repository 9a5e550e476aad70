/*
 * Callbacks for challenges: a full list, one new challenge, and accepted, rejected or cancelled
 * notices identified by id and both usernames.
 */
package com.dorvolio.live.client;

import java.util.Collection;

public interface ChallengeListener {
    void onChallengeListReceived(Collection<Challenge> challenges);

    void onChallengeReceived(Challenge challenge);

    void onChallengeAccepted(Long id, String from, String to);

    void onChallengeRejected(Long id, String from, String to);

    void onChallengeCancelled(Long id, String from, String to);
}
