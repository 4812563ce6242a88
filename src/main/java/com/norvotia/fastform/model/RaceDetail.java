/*
 * Carries one race's detail response: a success flag, error messages, the race time, distance,
 * names, course, number and full runner list.
 */
package com.norvotia.fastform.model;

import java.io.Serializable;
import java.util.Date;

public class RaceDetail implements Serializable {

    public Boolean Success;
    public String[] ErrorMessages;
    public int raceId;
    public Date UtcRaceTime;
    public String DisplayTime;
    public int Distance;
    public String Description;
    public String RaceName;
    public String Course;
    public int RaceNumber;
    public Runner[] Runners;

}
