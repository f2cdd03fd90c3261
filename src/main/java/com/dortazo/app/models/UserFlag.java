/*
 * Pairs a user id with a single boolean flag.
 */
package com.dortazo.app.models;

public class UserFlag {

    public long userId;
    public boolean flag;

}
