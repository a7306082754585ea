/*
 * Declares how a star-rating view is built from an Android Context.
 */
package com.norsalix.game.colorfy.f.factory;

import android.content.Context;

import com.norsalix.game.colorfy.rate.stars.RateView;

public interface ContextFactory {
    RateView createEngine(Context context);
}
