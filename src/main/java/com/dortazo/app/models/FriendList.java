/*
 * Wraps a friend list, keeping the passed list reference itself rather than a copy.
 */
package com.dortazo.app.models;

import java.util.List;

public class FriendList {

    public List<Friend> friends;

    public FriendList(List<Friend> friends) {
        this.friends = friends;
    }
}
