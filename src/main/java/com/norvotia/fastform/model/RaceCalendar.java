/*
 * Holds a calendar response of meetings with a success flag. Each lookup first checks Success,
 * returning null or an empty list when it is false, and then scans Meetings by id or by country.
 * getCountries rewrites one country label in place, so lookups by country only see that new label
 * once it has run.
 */
package com.norvotia.fastform.model;

import java.util.ArrayList;

public class RaceCalendar {
    public Boolean Success;
    public String LinkText;
    public String LinkUrl;
    public String[] ErrorMessages;
    public Meeting[] Meetings;

    public Meeting getMeetingById(int meetingId) {

        // Success is a Boolean that is unboxed here, so it must be set before any lookup. An id of
        // 0 or an unmatched id falls back to Meetings[0].
        if (!Success) return null;
        if (this.Meetings.length == 0) return null;

        if (meetingId == 0) return this.Meetings[0];

        for (Meeting meeting: this.Meetings) {
            if (meeting.MeetingId == meetingId) return meeting;
        }

        return this.Meetings[0];
    }

    public Meeting getFirstMeetingByCountry(String country) {

        if (!Success) return null;
        if (this.Meetings.length == 0) return null;

        // Scans in array order and returns the first match, or null when no meeting matches.
        for (Meeting meeting : this.Meetings) {
            if (meeting.Country.equals(country)) return meeting;
        }

        return null;
    }

    public ArrayList<String> getCountries() {

        ArrayList<String>  countries = new ArrayList<>();

        if (!Success) return countries;

        for (Meeting meeting: this.Meetings) {
            // Changes the Country stored on the meeting itself. After this, getMeetingsByCountry
            // and getFirstMeetingByCountry match "S. Africa" and no longer match "Sth Africa".
            if(meeting.Country.equals("Sth Africa")) meeting.Country = "S. Africa";
            // Keeps countries in first-seen order and adds none twice.
            if (!countries.contains(meeting.Country))
                countries.add(meeting.Country);
        }

        return countries;
    }

    public ArrayList<Meeting> getMeetingsByCountry(String country) {

        ArrayList<Meeting> meetings = new ArrayList<>();

        if (!Success) return meetings;

        for (Meeting meeting: this.Meetings) {
            // Uses an exact, case-sensitive match on the Country label.
            if(meeting.Country.equals(country))
                meetings.add(meeting);
        }

        return meetings;
    }
}
