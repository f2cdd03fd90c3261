/*
 * Holds the URL of a background image as its only field.
 */
package com.dortazo.app.models;

public class BackgroundInfo {

    public String backgroundUrl;

}
