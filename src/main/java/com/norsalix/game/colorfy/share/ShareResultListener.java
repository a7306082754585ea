/*
 * Called on the main thread with true after the PNG is written, or false when the source is
 * missing or writing throws.
 */
package com.norsalix.game.colorfy.share;

public interface ShareResultListener {
    void onExportFinished(boolean success);
}
