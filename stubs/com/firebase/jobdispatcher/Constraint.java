// Stand-in for firebase-jobdispatcher's Constraint (com.firebase:firebase-jobdispatcher).
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 1 << 1;
}
