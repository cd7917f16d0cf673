// Stand-in for the OpenSymphony property set's failure.
package com.opensymphony.module.propertyset;

public class PropertyException extends RuntimeException {
}
