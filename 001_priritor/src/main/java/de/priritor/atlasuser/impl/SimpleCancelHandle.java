package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.CancelHandle;

public class SimpleCancelHandle implements CancelHandle {

    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
