/*
 * Groups runner form entries under one numbered category with a text description.
 */
package com.norvotia.fastform.model;

public class Category {
    public int CategoryId;
    public String Description;
    public FastForm[] Runners;
}
