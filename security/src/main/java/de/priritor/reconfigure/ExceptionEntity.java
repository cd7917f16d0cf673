package de.priritor.reconfigure;

import de.priritor.commons.util.JSONUtil;

/**
 * An exception as a REST response tells it: its type and message.
 */
public class ExceptionEntity {

    private final String type;
    private final String message;

    public ExceptionEntity(final Exception exception) {
        // The full class name, so clients can tell exception types apart.
        this.type = exception.getClass().getName();
        // getMessage may be null, so the JSON can carry a null message.
        this.message = exception.getMessage();
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String asJson() {
        return JSONUtil.asJson(this);
    }
}
