/*
 * Carries a race's form response, with the same race header fields as the detail response, runners
 * grouped into categories and an integer surface code.
 */
package com.norvotia.fastform.model;

import java.util.Date;

public class RaceFastForm {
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
    public Category[] Categories;
    public int Surface;

}
