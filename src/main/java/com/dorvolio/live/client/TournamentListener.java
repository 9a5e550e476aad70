package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Listener to the open/updated tournaments list channel.
 */
public interface TournamentListener {
    /**
     * Notifies about tournaments collection is received.
     * @param tournaments tournaments collection list
     */
    void onTournamentListReceived(Collection<? extends Tournament> tournaments);

    /**
     * Notifies about tournament became scheduled
     * @param tournament scheduled tournament
     */
    void onTournamentScheduled(Tournament tournament);

    /**
     * Notifies about was tournament cancelled or not
     * @param tournamentId ID of cancelled tournament
     * @param success true - if success, false otherwise
     * @param message  message
     * @param diagnostics diagnostics
     */
    void onTournamentCancelled(long tournamentId, boolean success, String message, String diagnostics);

    /**
     * Notifies about was tournament joined or not
     * @param tournamentId ID of joined tournament
     * @param success true - if success, false otherwise
     * @param message message
     * @param diagnostics diagnostics
     */
    void onTournamentJoined(long tournamentId, boolean success, String message, String diagnostics);

    /**
     * Notifies about was current user withdrawn from tournament or not
     * @param tournamentId ID of tournament
     * @param success true - if success, false otherwise
     * @param message message
     * @param diagnostics diagnostics
     */
    void onTournamentWithdrawn(long tournamentId, boolean success, String message, String diagnostics);

    /**
     * Notifies about full tournament received
     * @param tournament full tournament info
     */
    void onFullTournamentReceived(Tournament tournament);

    /**
     * Notifies about tournament state/status changed
     * @param tournament tournament with actual status
     */
    void onTournamentStateChanged(Tournament tournament);

    /**
     * Notifies about game for tournament created
     * @param game tournament game with current info
     */
    void onTournamentGameReceived(TournamentGame game);

    /**
     * Notifies about host has no tournament games to play on new round
     * @param tournamentId ID of tournament
     * @param round tournament new round number
     */
    void onTournamentBye(long tournamentId, int round);
}
