/*
 * Read-only view that lets running work poll whether it was cancelled.
 */
package de.priritor.atlasuser.api;

public interface CancelHandle {

  boolean isCancelled();
}
