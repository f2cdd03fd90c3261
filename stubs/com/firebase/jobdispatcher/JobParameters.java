// Stand-in for firebase-jobdispatcher's JobParameters (com.firebase:firebase-jobdispatcher): the job being run.
package com.firebase.jobdispatcher;

public final class JobParameters {
}
