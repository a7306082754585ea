/*
 * Counts painted against total tiles; isDone compares with >=, so a page with total 0 is done
 * before any paint.
 */
package com.norsalix.game.colorfy.model.picture;

/**
 * Painted and total tiles of one colour page.
 */
final class PageState {
    int painted;
    int total;

    boolean isDone() {
        return painted >= total;
    }

    void markPainted() {
        painted++;
    }

    void markUnpainted() {
        painted--;
    }
}
