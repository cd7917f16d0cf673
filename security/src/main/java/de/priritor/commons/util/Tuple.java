/*
 * Immutable pair whose equality and hash cover both components.
 */
package de.priritor.commons.util;

public record Tuple<L, R>(L left, R right) {
}
