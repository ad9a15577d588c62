/*
 * Callback with one method reporting whether a task succeeded, plus an integer result and a
 * message.
 */
package org.belrito.mobilelinkcore.util;

public interface TaskCompleteCallback
{
    void taskComplete(boolean success, int result, String message);
}
