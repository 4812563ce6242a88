/*
 * Pairs a runner number with a rating that is kept as text.
 */
package com.norvotia.fastform.model;

public class Prediction {
    public int RunnerNumber;
    public String Rating;
}
