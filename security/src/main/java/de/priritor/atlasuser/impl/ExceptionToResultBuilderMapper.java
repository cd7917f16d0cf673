/*
 * Maps an exception onto a user result builder by setting an error type chosen from the
 * exception's class plus exception info built from it, and returns the same builder for further
 * chaining.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.exception.AtlasUserNotUniqueException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import javax.annotation.Nonnull;

/**
 * Turns an exception into the error type and exception info of a user result.
 */
public final class ExceptionToResultBuilderMapper {

    private ExceptionToResultBuilderMapper() {
    }

    @Nonnull
    public static AtlasUserResultBuilder map(@Nonnull final AtlasUserResultBuilder resultBuilder, @Nonnull final Exception e) {
        return resultBuilder.errorType(errorTypeOf(e)).exceptionInfo(ExceptionInfo.from(e));
    }

    /**
     * Checks run in order and fall back to OPERATION_FAILED for any other exception; the directory
     * check matches Crowd's DirectoryNotFoundException imported here, not this app's exception of
     * the same name.
     */
    private static ErrorType errorTypeOf(final Exception e) {
        if (e instanceof UserNotFoundException) {
            return ErrorType.NOT_FOUND;
        } else if (e instanceof AtlasUserNotUniqueException) {
            return ErrorType.NOT_UNIQUE;
        } else if (e instanceof DirectoryNotFoundException) {
            return ErrorType.DIRECTORY_NOT_FOUND;
        } else if (e instanceof AttributeNotSearchableException) {
            return ErrorType.INVALID_SEARCH_ATTRIBUTE;
        }
        return ErrorType.OPERATION_FAILED;
    }
}
