/*
 * Carries a success flag, error messages, an ad interval and a list of ad URLs.
 */
package com.norvotia.fastform.model;

public class RaceAdvertisement {

    public Boolean Success;
    public String[] ErrorMessages;
    public int AdInterval;
    public String[] AdUrls;
}
