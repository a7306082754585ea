/*
 * Supplies RateStarsView as the rating view, building a new one on the given Context for each
 * call.
 */
package com.norsalix.game.colorfy.f.factory;

import android.content.Context;

import com.norsalix.game.colorfy.rate.stars.RateStarsView;
import com.norsalix.game.colorfy.rate.stars.RateView;

public final class DefaultContextFactory implements ContextFactory {

    @Override
    public RateView createEngine(Context params) {
        return new RateStarsView(params);
    }
}
