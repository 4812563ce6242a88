/*
 * Carries a race's prediction response: race header fields, separate dry and wet prediction lists,
 * the predicted runners with their ratings, a surface code and a boolean ReverseAnimation flag.
 */
package com.norvotia.fastform.model;

import java.util.Date;

public class RacePrediction {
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
    public Prediction[] DryPredictions;
    public Prediction[] WetPredictions;
    public PredictionRunner[] Runners;
    public int Surface;
    public boolean ReverseAnimation;
}
