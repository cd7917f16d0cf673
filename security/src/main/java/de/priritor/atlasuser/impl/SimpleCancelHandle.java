/*
 * Cancel handle whose isCancelled always returns false.
 */
package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.CancelHandle;

public class SimpleCancelHandle implements CancelHandle {

    @Override
    public boolean isCancelled() {
        return false;
    }
}
