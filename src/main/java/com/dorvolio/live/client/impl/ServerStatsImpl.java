/*
 * A mutable holder for server statistics: user, game, seek and tournament counts, the "dc" counts
 * and props, a per-key Long map, a MemoryUsage snapshot and dispatch figures. Every getter and
 * setter reads or writes one field directly, with no validation, so unset fields stay 0, 0.0 or
 * null. toString lists every field except the dcSpecCountries map.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.MemoryUsage;
import com.dorvolio.live.client.ServerStats;

import java.util.Map;

public class ServerStatsImpl implements ServerStats {
    private int usersCount;
    private int gamesCount;
    private int seeksCount;
    private int tournamentsCount;
    private int dcUsersCount;
    private int dcUsersProp;
    private int dcGamesCount;
    private int dcGamesProp;
    /**
     * Kept by reference: the setter stores the caller's map and the getter hands that same map
     * back, so changes made through either side are visible to both.
     */
    private Map<String, Long> dcSpecCountries;
    private MemoryUsage memoryUsage;
    private int minDispatchedActive;
    private int avgDispatchedActive;
    private int maxDispatchedActive;
    /**
     * A separate field from maxDispatchedActive; the two are set and read independently.
     */
    private int dispatchedActiveMax;
    private double dispatchedTimeAverage;

    public int getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    public int getGamesCount() {
        return gamesCount;
    }

    public void setGamesCount(int gamesCount) {
        this.gamesCount = gamesCount;
    }

    public int getSeeksCount() {
        return seeksCount;
    }

    public void setSeeksCount(int seeksCount) {
        this.seeksCount = seeksCount;
    }

    public int getTournamentsCount() {
        return tournamentsCount;
    }

    public void setTournamentsCount(int tournamentsCount) {
        this.tournamentsCount = tournamentsCount;
    }

    public int getDcUsersCount() {
        return dcUsersCount;
    }

    public void setDcUsersCount(int dcUsersCount) {
        this.dcUsersCount = dcUsersCount;
    }

    public int getDcUsersProp() {
        return dcUsersProp;
    }

    public void setDcUsersProp(int dcUsersProp) {
        this.dcUsersProp = dcUsersProp;
    }

    public int getDcGamesCount() {
        return dcGamesCount;
    }

    public void setDcGamesCount(int dcGamesCount) {
        this.dcGamesCount = dcGamesCount;
    }

    public int getDcGamesProp() {
        return dcGamesProp;
    }

    public void setDcGamesProp(int dcGamesProp) {
        this.dcGamesProp = dcGamesProp;
    }

    public Map<String, Long> getDcSpecCountries() {
        return dcSpecCountries;
    }

    public void setDcSpecCountries(Map<String, Long> dcSpecCountries) {
        this.dcSpecCountries = dcSpecCountries;
    }

    public MemoryUsage getMemoryUsage() {
        return memoryUsage;
    }

    /**
     * Null is accepted; toString then prints "memoryUsage=null" through StringBuilder's handling
     * of a null object.
     */
    public void setMemoryUsage(MemoryUsage memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public int getMinDispatchedActive() {
        return minDispatchedActive;
    }

    public void setMinDispatchedActive(int minDispatchedActive) {
        this.minDispatchedActive = minDispatchedActive;
    }

    public int getAvgDispatchedActive() {
        return avgDispatchedActive;
    }

    public void setAvgDispatchedActive(int avgDispatchedActive) {
        this.avgDispatchedActive = avgDispatchedActive;
    }

    public int getMaxDispatchedActive() {
        return maxDispatchedActive;
    }

    public void setMaxDispatchedActive(int maxDispatchedActive) {
        this.maxDispatchedActive = maxDispatchedActive;
    }

    public int getDispatchedActiveMax() {
        return dispatchedActiveMax;
    }

    public void setDispatchedActiveMax(int dispatchedActiveMax) {
        this.dispatchedActiveMax = dispatchedActiveMax;
    }

    public double getDispatchedTimeAverage() {
        return dispatchedTimeAverage;
    }

    public void setDispatchedTimeAverage(double dispatchedTimeAverage) {
        this.dispatchedTimeAverage = dispatchedTimeAverage;
    }

    @Override
    public String toString() {
        // Prints the counts, memoryUsage and dispatch figures as name=value pairs in declaration
        // order; dcSpecCountries is not included, so it does not appear in logged output.
        return new StringBuilder()
                .append(getClass().getSimpleName()).append("{")
                .append("usersCount=").append(usersCount)
                .append(", gamesCount=").append(gamesCount)
                .append(", seeksCount=").append(seeksCount)
                .append(", tournamentsCount=").append(tournamentsCount)
                .append(", dcUsersCount=").append(dcUsersCount)
                .append(", dcUsersProp=").append(dcUsersProp)
                .append(", dcGamesCount=").append(dcGamesCount)
                .append(", dcGamesProp=").append(dcGamesProp)
                .append(", memoryUsage=").append(memoryUsage)
                .append(", minDispatchedActive=").append(minDispatchedActive)
                .append(", avgDispatchedActive=").append(avgDispatchedActive)
                .append(", maxDispatchedActive=").append(maxDispatchedActive)
                .append(", dispatchedActiveMax=").append(dispatchedActiveMax)
                .append(", dispatchedTimeAverage=").append(dispatchedTimeAverage)
                .append("}")
                .toString();
    }
}
