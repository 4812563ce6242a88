/*
 * Describes one race by time, distance, names, course and number. Equality, hashing and ordering
 * all use only UtcRaceTime, so two races at the same time count as equal and sort side by side.
 */
package com.norvotia.fastform.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class Race implements Serializable, Comparable {

    public int RaceId;
    public Date UtcRaceTime;
    public String DisplayTime;
    public int Distance;
    public String Description;
    public String RaceName;
    public String Course;
    public int RaceNumber;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Race race = (Race) o;
        // Objects.equals treats two null times as equal.
        return Objects.equals(UtcRaceTime, race.UtcRaceTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(UtcRaceTime);
    }

    @Override
    public int compareTo(Object other) {
        if (this == other) return 0;

        // The argument must be a Race, or the cast throws. Both races need a non-null UtcRaceTime,
        // or Date.compareTo throws.
        Race otherRace = (Race) other;
        return this.UtcRaceTime.compareTo(otherRace.UtcRaceTime);
    }
}
