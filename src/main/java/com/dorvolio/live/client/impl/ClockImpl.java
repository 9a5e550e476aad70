/*
 * Keeps a client-side copy of one side's game clock, with values counted in tenths of a second.
 * The server value is set through update(); while the clock runs and the game is in progress,
 * elapsed app time since the last run/pause switch is subtracted to give a live reading. Each
 * clock is marked at construction as the current user's, the opponent's, or neither (observer
 * mode). For the opponent's clock it also keeps a smoothed estimate of how far server updates lag
 * behind the local countdown.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Clock;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.util.TickTimer;

/**
 * Clock implementation
 */
public class ClockImpl implements Clock {

    private final GameImpl game;
    private final boolean whiteClock;
    private final boolean playerClock;
    private final boolean opponentClock;

    private long serverValue;
    private boolean running;
    private long switchedAt;
    /**
     * Kept between 3 and 100 after each recompute, which is 0.3 s to 10 s; it stays 0 until the
     * first recompute.
     */
    private long opponentClockDelay; // Opponent clock delay in tenths of a second

    /**
     * Compares currentUsername with the white and black usernames to set the ownership flags; if
     * it matches neither, both flags are false. The clock starts at the configured base time, not
     * yet running.
     */
    public ClockImpl(GameImpl game, boolean whiteClock, String currentUsername) {
        this.game = game;
        this.whiteClock = whiteClock;
        UserImpl whitePlayer = game.getWhitePlayer();
        UserImpl blackPlayer = game.getBlackPlayer();
        if (whitePlayer.getUsername().equals(currentUsername)) {
            if (whiteClock) {
                this.playerClock = true;
                this.opponentClock = false;
            } else {
                this.playerClock = false;
                this.opponentClock = true;
            }
        } else if (blackPlayer.getUsername().equals(currentUsername)) {
            if (!whiteClock) {
                this.playerClock = true;
                this.opponentClock = false;
            } else {
                this.playerClock = false;
                this.opponentClock = true;
            }
        } else {
            this.playerClock = false;
            this.opponentClock = false;
        }
        this.serverValue = game.getGameTimeConfig().getBaseTime().intValue();
    }

    public GameImpl getGame() {
        return game;
    }

    public long getInitialValue() {
        return game.getGameTimeConfig().getBaseTime().intValue();
    }

    public long getIncrementValue() {
        return game.getGameTimeConfig().getTimeIncrement().intValue();
    }

    public long getServerValue() {
        return serverValue;
    }

    /**
     * Converts to milliseconds by multiplying by 100. Example: serverValue 600 (60 s), running,
     * switched 2500 ms ago, in progress gives 60000 - 2500 = 57500 ms; readings never go below 0.
     */
    public long getActualValueMs() {
        // calculate local time
        long rv;
        if (running && switchedAt != 0 && game.getServerStatus() == Game.ServerStatus.InProgress) {
            rv = serverValue * 100 - (TickTimer.getAppTimeMillis() - switchedAt);
        } else {
            rv = serverValue * 100;
        }
        if (rv < 0)
            rv = 0;
        return rv;
    }

    /**
     * Same as getActualValueMs but in tenths, so elapsed time is truncated to whole tenths: with
     * 600 and 2550 ms elapsed this gives 600 - 25 = 575.
     */
    public long getActualValue() {
        // calculate local time
        long rv;
        if (running && switchedAt != 0 && game.getServerStatus() == Game.ServerStatus.InProgress) {
            rv = serverValue - (TickTimer.getAppTimeMillis() - switchedAt) / 100;
        } else {
            rv = serverValue;
        }
        if (rv < 0)
            rv = 0;
        return rv;
    }


    public boolean isRunning() {
        return running;
    }

    public boolean isWhiteClock() {
        return whiteClock;
    }

    public boolean isBlackClock() {
        return !whiteClock;
    }

    public boolean isPlayerClock() {
        return playerClock;
    }

    public boolean isOpponentClock() {
        return opponentClock;
    }

    public boolean isObserverModeClock() {
        return !playerClock && !opponentClock;
    }

    public long getOpponentClockDelay() {
        return opponentClockDelay;
    }

    //------------------------------------------------------------------------------------------------------------------
    public void update(Long newServerValue, boolean running) {

        // Stays at -1 unless a delay sample is taken, which makes the later check skip the
        // recompute.
        long oldActualValue = -1;

        // Samples the local reading only when the opponent's clock receives a new value while
        // being stopped, which is when the opponent has just moved; the reading must be taken
        // before serverValue is overwritten.
        if (opponentClock && newServerValue != null && !running) {
            oldActualValue = getActualValue();
        }
        if (newServerValue != null) {
            serverValue = newServerValue;
        }
        // switchedAt moves only on a real run/pause change, so repeated updates with the same
        // running flag keep counting from the original switch.
        if (this.running != running) {
            this.running = running;
            this.switchedAt = TickTimer.getAppTimeMillis();
        }

        if (oldActualValue >= 0)
            recomputeOpponentClockDelay(oldActualValue);
    }

    /**
     * The lag is the new server value minus the local reading, minus the increment the server
     * added for the move. The result is blended with weight 2/3 on the new sample using integer
     * division. Example: delay 3, server 590, local 580, increment 0 gives lag 10 and (3 + 20) / 3
     * = 7.
     */
    protected void recomputeOpponentClockDelay(long oldActualValue) {
        long newLag = serverValue - oldActualValue - game.getGameTimeConfig().getTimeIncrement().intValue();

        opponentClockDelay = (opponentClockDelay + 2 * newLag) / 3;

        if (opponentClockDelay < 3)
            opponentClockDelay = 3;
        else if (opponentClockDelay > 100)
            opponentClockDelay = 100;
    }

    /**
     * Compares ownership flags, the game, and the mutable server value, running flag and switch
     * time; opponentClockDelay is not compared.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClockImpl clock = (ClockImpl) o;
        // 1. check references & primitives
        boolean rv = opponentClock == clock.opponentClock
                && playerClock == clock.playerClock
                && whiteClock == clock.whiteClock
                && game.equals(clock.game);
        if (rv) {
            // 2. compare fields
            long serverValue = this.serverValue;
            boolean running = this.running;
            long switchedAt = this.switchedAt;
            long clockServerValue = clock.serverValue;
            boolean clockRunning = clock.running;
            long clockSwitchedAt = clock.switchedAt;
            rv = serverValue == clockServerValue
                    && running == clockRunning
                    && switchedAt == clockSwitchedAt;
        }
        return rv;
    }

    /**
     * Built from mutable state, so the hash of a clock changes after update().
     */
    public int hashCode() {
        long serverValue = this.serverValue;
        boolean running = this.running;
        long switchedAt = this.switchedAt;
        int rv = game.hashCode();
        rv = 31 * rv + (whiteClock ? 1 : 0);
        rv = 31 * rv + (playerClock ? 1 : 0);
        rv = 31 * rv + (opponentClock ? 1 : 0);
        rv = 31 * rv + (int) (serverValue ^ (serverValue >>> 32));
        rv = 31 * rv + (running ? 1 : 0);
        rv = 31 * rv + (int) (switchedAt ^ (serverValue >>> 32));
        return rv;
    }

    /**
     * Example output: "ClockImpl{whitePlayerClock=600/575, opponentClockDelay=0, running}"; the
     * second number is the live reading.
     */
    public String toString() {
        long serverValue = this.serverValue;
        boolean running = this.running;
        String color = whiteClock ? "white" : "black";
        String owner = playerClock ? "Player" : (opponentClock ? "Opponent" : "");
        String active = running ? "running" : "paused";
        StringBuilder rv = new StringBuilder(getClass().getSimpleName());
        rv.append('{').append(color)
                .append(owner).append("Clock=").append(serverValue)
                .append('/').append(getActualValue())
                .append(", opponentClockDelay=").append(opponentClockDelay)
                .append(", ").append(active)
                .append('}');
        return rv.toString();
    }
}
