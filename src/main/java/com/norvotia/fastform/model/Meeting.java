/*
 * Holds one meeting's location, country, date and races. getRaceById picks one race from the
 * array, and toString shows only the country.
 */
package com.norvotia.fastform.model;

import java.io.Serializable;
import java.util.Date;

public class Meeting implements Serializable {

    public int MeetingId;
    public String Location;
    public String Country;
    public Date MeetingDate;
    public Race[] Races;

    /**
     * Returns null only when Races is empty. An id of 0, or an id that matches no race, falls back
     * to the first race: asking for id 7 when it is absent gives Races[0].
     */
    public Race getRaceById(int raceId) {

        if (this.Races.length == 0) return null;

        if (raceId == 0) return this.Races[0];

        for (Race race: this.Races) {
            if (race.RaceId == raceId) return race;
        }

        return this.Races[0];
    }

    @Override
    public String toString() {
        return Country;
    }
}
