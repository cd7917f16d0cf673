// Stand-in for SAL's transaction template: runs the callback (the in-memory stores need no transaction).
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {

    public <T> T execute(final TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
