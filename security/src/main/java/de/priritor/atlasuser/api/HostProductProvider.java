/*
 * Supplies the HostProduct value for the product the code runs in.
 */
package de.priritor.atlasuser.api;

public interface HostProductProvider {

  HostProduct getHostProduct();
}
