// Stand-in for the host's Crowd API: how a term restriction compares values.
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * Crowd also has STARTS_WITH and other modes; this stub has only these two.
 */
public enum MatchMode {
    EXACTLY_MATCHES,
    CONTAINS
}
