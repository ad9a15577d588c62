/*
 * Runs LDAPManager.Connect off the UI thread, then hands the outcome to the callback on the UI
 * thread: true with status 0 on success, otherwise false with Connect's nonzero code and error
 * text.
 */
package org.belrito.mobilelinkcore.util.ldap;

import android.os.AsyncTask;

import org.belrito.mobilelinkcore.util.TaskCompleteCallback;

/**
 * Class to check connection to LDAP server in background process without blocking
 * the UI thread.
 *
 */
public class LDAPConnectionChecker extends AsyncTask<LDAPManager, Void, Boolean> {

    private int statusCode = 0;
    private String errorString = "";
    private TaskCompleteCallback callback;

    public LDAPConnectionChecker(TaskCompleteCallback _callback) {
        callback = _callback;
    }

    public void setCallback(TaskCompleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(LDAPManager... params) {
        StringBuilder sb = new StringBuilder();

        // Only the first manager is used, so execute needs at least one argument.
        statusCode = params[0].Connect(sb);

        if( statusCode != 0 ) {
            errorString = sb.toString();
            return false;
        }
        else
            return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback must be set by now; on success errorString stays empty.
        callback.taskComplete(result, statusCode, errorString);
    }

}
