/*
 * Status values 0 to 3, from undefined to matched, held as mutable static ints.
 */
package com.dortazo.app.database.notifications;

public class StatusCodes {
    public static int undefined = 0;
    public static int sent = 1;
    public static int accepted = 2;
    public static int matched = 3;
}
