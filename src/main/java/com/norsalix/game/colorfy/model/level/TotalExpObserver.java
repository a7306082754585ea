/*
 * On the first event it receives, adds the experience summed over all pictures to
 * UserLevel.Instance and unregisters itself, so later broadcasts of that event do nothing. The
 * UserLevel passed to the constructor is stored in a field.
 */
package com.norsalix.game.colorfy.model.level;

import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.norsalix.game.colorfy.model.picture.PictureManager;

public final class TotalExpObserver implements EventListener {
    final UserLevel userLevel;

    public TotalExpObserver(UserLevel userLevel) {
        this.userLevel = userLevel;
    }

    // Applies the total experience once, then stops observing.
    @Override
    public final void onReceive(String name, Event bundle) {
        // Read when the event arrives, not when the observer is created.
        int totalExperience = PictureManager.getInstance().getTotalExperience();
        // Calls addExpRecursive directly, so no gained amount, previous values or level-up event
        // are recorded.
        UserLevel.Instance.addExpRecursive(totalExperience);
        // Unregisters this observer so the total is applied only once.
        EventCenter.removeObserver(this);
    }
}
