/*
 * Collects the parts of a group result through chained setters and freezes them in build. The
 * result counts as successful until errorType, errorString or exceptionInfo is called; none of
 * them resets the flag, so one recorded error keeps the result failed.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A builder for AtlasGroupResults; an error type, error string or exception info marks the result as failed.
 */
public class AtlasGroupResultBuilder {

    private final AtlasGroupReference reference;
    private boolean success = true;
    private AtlasGroupResult.Operation operation;
    private AtlasGroup inputGroup;
    private AtlasGroup initialGroup;
    private AtlasGroup resultingGroup;
    private AtlasGroupResult.ErrorType errorType;
    private final List<String> messages = new ArrayList<>();
    private ExceptionInfo exceptionInfo;

    public AtlasGroupResultBuilder(@Nonnull AtlasGroupReference reference) {
        this.reference = reference;
    }

    public AtlasGroupResultBuilder inputGroup(AtlasGroup inputGroup) {
        this.inputGroup = inputGroup;
        return this;
    }

    public AtlasGroupResultBuilder initialGroup(AtlasGroup initialGroup) {
        this.initialGroup = initialGroup;
        return this;
    }

    public AtlasGroupResultBuilder resultingGroup(AtlasGroup resultingGroup) {
        this.resultingGroup = resultingGroup;
        return this;
    }

    public AtlasGroupResultBuilder operation(AtlasGroupResult.Operation operation) {
        this.operation = operation;
        return this;
    }

    public AtlasGroupResultBuilder errorType(AtlasGroupResult.ErrorType errorType) {
        this.errorType = errorType;
        this.success = false;
        return this;
    }

    public AtlasGroupResultBuilder errorString(String errorString) {
        addMessage(errorString);
        this.success = false;
        return this;
    }

    public AtlasGroupResultBuilder addMessage(String message) {
        // Messages that StringUtil.isNullOrEmpty flags are dropped, so errorString with such a
        // string marks failure without adding a message.
        if (!StringUtil.isNullOrEmpty(message)) {
            messages.add(message);
        }
        return this;
    }

    public AtlasGroupResultBuilder exceptionInfo(@Nonnull ExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
        this.success = false;
        // The exception's message is only a fallback: after errorString("x exists already") the
        // list already holds that text, so the exception message is not added.
        if (messages.isEmpty()) {
            addMessage(exceptionInfo.getMessage());
        }
        return this;
    }

    public AtlasGroupResult build() {
        // The messages list is copied, so messages added to this builder after build do not reach
        // the built result.
        return new ImmutableAtlasGroupResult(reference, success, operation, inputGroup, initialGroup, resultingGroup,
                errorType, new ArrayList<>(messages), exceptionInfo);
    }
}
