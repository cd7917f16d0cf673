// Stand-in for the host's template renderer: a template that cannot be found, parsed or merged.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {

    public RenderingException(final Throwable cause) {
        super(cause);
    }
}
