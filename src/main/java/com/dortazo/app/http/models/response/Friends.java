/*
 * Response body holding a list of friends.
 */
package com.dortazo.app.http.models.response;

import com.dortazo.app.models.Friend;

import java.util.List;

public class Friends {
    public List<Friend> friends;
}
