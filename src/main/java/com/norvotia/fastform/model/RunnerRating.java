/*
 * Gives one runner's rank and form text within a numbered, described category.
 */
package com.norvotia.fastform.model;

public class RunnerRating {
    public int Rank;
    public int CategoryId;
    public String Description;
    public String FastForm;
}
