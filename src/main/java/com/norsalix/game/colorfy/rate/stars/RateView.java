/*
 * Lets RateDialog attach its SizeChangeListener to whatever rating widget the factory builds.
 */
package com.norsalix.game.colorfy.rate.stars;

import com.norsalix.game.colorfy.f.listener.SizeChangeListener;

public interface RateView {
    void setRateListener(SizeChangeListener listener);
}
