/*
 * Describes one runner in a race detail, with horse, jockey and trainer data, form strings, gear
 * and carried weight. It implements Serializable, as RaceDetail does, which holds an array of
 * Runner.
 */
package com.norvotia.fastform.model;

import java.io.Serializable;

public class Runner implements Serializable{
    public String Breed;
    public int HorseId;
    public int RunnerNumber;
    public String HorseName;
    public int Age;
    public String Sex;
    public int BarrierDraw;
    public String JockeyName;
    public String TrainerName;
    public String TotalForm;
    public String Last6Form;
    public String MraRating;
    public float CarryWeight;
    public String Gear;
    public String HorseNameE;
    public String HorseNameC;
    /**
     * Win percentages and stakes money are kept as text, not numbers.
     */
    public String JockeyWinPercent;
    public String TrainerWinPercent;
    public String StakesMoney;
    public String ClassUpDown;
}
