/*
 * Describes one runner in a prediction response, with jockey, trainer, barrier, carried weight,
 * two further name fields and ratings per category.
 */
package com.norvotia.fastform.model;

public class PredictionRunner {
    public int RunnerNumber;
    public String HorseName;
    public String JockeyName;
    public String TrainerName;
    public int BarrierDraw;
    public float CarryWeight;
    public String HorseNameC;
    public String HorseNameE;
    public RunnerRating[] RunnerRatings;
}
