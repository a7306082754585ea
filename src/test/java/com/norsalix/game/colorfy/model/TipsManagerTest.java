/*
 * Checks that with one tip configured, TipsManager keeps returning that same tip once its first
 * ordered round is over, instead of running out.
 */
package com.norsalix.game.colorfy.model;

import static org.junit.Assert.assertEquals;

import com.norsalix.game.colorfy.model.picture.PictureFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class TipsManagerTest {
    @Test(timeout = 20000)
    public void singleTipKeepsComingOnceTheOrderedRoundIsOver() throws Exception {
        Catalogue.write(PictureFiles.getConfigDir() + "Tips.csv", "id,weight\ntip_2,1\n");
        // The constructor is private; reflection makes a fresh instance that reads the Tips.csv
        // just written.
        Constructor<TipsManager> constructor = TipsManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        TipsManager tips = constructor.newInstance();
        tips.reloadTips();
        // nextTip can give null before the reload has finished, so the loop polls up to 100 times
        // at 20 ms, about two seconds.
        String first = tips.nextTip();
        for (int i = 0; first == null && i < 100; i++) {
            Thread.sleep(20);
            first = tips.nextTip();
        }

        assertEquals("Pinch to zoom in on small cells.", first);
        assertEquals(first, tips.nextTip());
        assertEquals(first, tips.nextTip());
    }
}
