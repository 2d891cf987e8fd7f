package com.elvator.thirdapp.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: the base class of a plugin's
 * tasks. A task is processing from taskStart until onFinish, and schedules its steps on mHandler,
 * which runs them on the main looper.
 */
public abstract class ShortcutTask {
    protected ISupport iSupport;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isProccessing;

    public void taskStart(ISupport iSupport) {
        this.iSupport = iSupport;
        isProccessing = true;
    }

    public void onFinish() {
        isProccessing = false;
    }

    public boolean isProccessing() {
        return isProccessing;
    }

    public abstract void execute(ISupport iSupport);
}
