/*
 * A friend request with the sender's id, name and image, plus date, type and status.
 */
package com.dortazo.app.models;

public class FriendRequest {


    /**
     * Values for the status field: pending 0, approved 1, ignored 2.
     */
    public static int STATUS_PENDING = 0;
    public static int STATUS_APPROVED = 1;
    public static int STATUS_IGNORED = 2;

    public long id;
    public long userId;
    public int type;
    public long date;
    public int status;
    public String userName;
    public String userImage;

}
