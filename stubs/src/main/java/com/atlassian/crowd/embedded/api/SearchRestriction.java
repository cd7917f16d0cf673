// Stand-in for the host's Crowd API: a condition of a search.
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
