/*
 * Holds the four values as final fields, set once in the constructor with no checks, so any of
 * them is null if it was passed as null.
 */
package com.tormerio.app.rtot;

import org.json.JSONObject;

/**
 * One task's content as the rtot server delivered it.
 */
final class RtotTask {
    final String taskName;
    final String testId;
    final String contentId;
    final JSONObject content;

    RtotTask(String taskName, String testId, String contentId, JSONObject content) {
        this.taskName = taskName;
        this.testId = testId;
        this.contentId = contentId;
        this.content = content;
    }
}
