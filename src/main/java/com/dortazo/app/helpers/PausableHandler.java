/*
 * A Handler whose postWhenResumed holds runnables in a list while paused and posts them, in
 * arrival order, when resume is called. Ordinary post and postDelayed calls, and anything already
 * queued, are not affected by pause.
 */
package com.dortazo.app.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PausableHandler extends Handler
{
    private List<Runnable> pendingTasks = new ArrayList<>();

    private boolean paused;

    public PausableHandler()
    {
        super();
    }

    public PausableHandler(Looper looper)
    {
        super(looper);
    }

    public void postWhenResumed(Runnable runnable)
    {
        if(!paused)
            post(runnable);
        else
            pendingTasks.add(runnable);
    }

    public final void resume()
    {
        paused = false;
        // The iterator removes each task right after posting it, so the list is empty when the
        // loop ends.
        while(pendingTasks.size() > 0)
        {
            for (Iterator<Runnable> i = pendingTasks.iterator(); i.hasNext();) {
                Runnable task = i.next();
                post(task);
                i.remove();
            }
        }
    }

    public final void pause()
    {
        paused = true;
    }
}
