/*
 * Minimal holder for a single name string.
 */
package com.dortazo.app.models;

public class Named {

    public String name;

}
