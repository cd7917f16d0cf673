/*
 * Bundles one user's sync change for display: a list of attribute diffs, the user as three
 * key-value lists (resulting, initial and input), a messages string and an optional error type.
 * Every field may be null and is only passed through; nothing is computed or checked here.
 * DiffEntry carries one diff row as ready-made strings and defines value equality over all ten of
 * its fields, so two entries built from the same values are equal and hash alike.
 */
package de.priritor.usersync.rest.entities;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.util.KeyValue;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The changes of one user in a sync, for the diff view: the changed attributes and the user before, after and as the
 * connector delivered it.
 */
public class SyncStatusDiffResultEntity {

    @Nullable
    private final List<DiffEntry> diff;
    @Nullable
    private final List<KeyValue> resultingUser;
    @Nullable
    private final List<KeyValue> initialUser;
    @Nullable
    private final List<KeyValue> inputUser;
    /**
     * A single string rather than a list, so any number of messages arrives already joined.
     */
    @Nullable
    private final String messages;
    @Nullable
    private final AtlasUserResult.ErrorType errorType;

    /**
     * No argument is checked or copied; the lists are kept as the caller passed them.
     */
    public SyncStatusDiffResultEntity(@Nullable final List<DiffEntry> diff,
                                      @Nullable final List<KeyValue> resultingUser,
                                      @Nullable final List<KeyValue> initialUser,
                                      @Nullable final List<KeyValue> inputUser,
                                      @Nullable final String messages,
                                      @Nullable final AtlasUserResult.ErrorType errorType) {
        this.diff = diff;
        this.resultingUser = resultingUser;
        this.initialUser = initialUser;
        this.inputUser = inputUser;
        this.messages = messages;
        this.errorType = errorType;
    }

    @Nullable
    public List<DiffEntry> getDiff() {
        return diff;
    }

    @Nullable
    public List<KeyValue> getResultingUser() {
        return resultingUser;
    }

    @Nullable
    public List<KeyValue> getInitialUser() {
        return initialUser;
    }

    @Nullable
    public List<KeyValue> getInputUser() {
        return inputUser;
    }

    @Nullable
    public String getMessages() {
        return messages;
    }

    @Nullable
    public AtlasUserResult.ErrorType getErrorType() {
        return errorType;
    }

    /**
     * One changed attribute: old and new values (at most ten each), the operation and its lozenge style, and for
     * multi-valued attributes the added, removed and unchanged values, also as the text of a download.
     */
    public static class DiffEntry {
        /**
         * All values are plain strings prepared by the caller; none is parsed or validated in this
         * class.
         */
        private final String key;
        private final String oldValue;
        private final String newValue;
        private final String op;
        private final String style;
        private final boolean multiValued;
        private final String added;
        private final String removed;
        private final String unchanged;
        private final String downloadContent;

        public DiffEntry(final String key, final String oldValue, final String newValue, final String op, final String style,
                         final boolean multiValued, final String added, final String removed, final String unchanged,
                         final String downloadContent) {
            this.key = key;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.op = op;
            this.style = style;
            this.multiValued = multiValued;
            this.added = added;
            this.removed = removed;
            this.unchanged = unchanged;
            this.downloadContent = downloadContent;
        }

        public String getKey() {
            return key;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getNewValue() {
            return newValue;
        }

        public String getOp() {
            return op;
        }

        public String getStyle() {
            return style;
        }

        public boolean isMultiValued() {
            return multiValued;
        }

        public String getAdded() {
            return added;
        }

        public String getRemoved() {
            return removed;
        }

        public String getUnchanged() {
            return unchanged;
        }

        public String getDownloadContent() {
            return downloadContent;
        }

        /**
         * The instanceof test also returns false for null, so no separate null check is needed.
         */
        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof DiffEntry)) {
                return false;
            }
            final DiffEntry other = (DiffEntry) o;
            // multiValued is compared with == since it is a primitive; Objects.equals treats two
            // null strings as equal and a null against a non-null string as different.
            return multiValued == other.multiValued && Objects.equals(key, other.key) && Objects.equals(oldValue, other.oldValue)
                    && Objects.equals(newValue, other.newValue) && Objects.equals(op, other.op) && Objects.equals(style, other.style)
                    && Objects.equals(added, other.added) && Objects.equals(removed, other.removed)
                    && Objects.equals(unchanged, other.unchanged) && Objects.equals(downloadContent, other.downloadContent);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the ten fields that equals compares, so equal entries always get
            // equal hash codes; multiValued is boxed by Objects.hash.
            return Objects.hash(key, oldValue, newValue, op, style, multiValued, added, removed, unchanged, downloadContent);
        }
    }
}
