/*
 * Holds only a success flag and error messages for a race response.
 */
package com.norvotia.fastform.model;

public class RaceResponse {

    public Boolean Success;
    public String[] ErrorMessages;

}
