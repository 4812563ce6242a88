/*
 * Holds one runner's number, horse name, barrier draw and form text as plain fields.
 */
package com.norvotia.fastform.model;

public class FastForm {
    public int RunnerNumber;
    public String HorseName;
    public int BarrierDraw;
    public String FastForm;
}
