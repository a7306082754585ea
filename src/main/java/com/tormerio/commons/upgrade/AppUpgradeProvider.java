/*
 * Subclasses FileProvider unchanged, giving the upgrade code its own provider class.
 */
package com.tormerio.commons.upgrade;

import android.support.v4.content.FileProvider;

public class AppUpgradeProvider extends FileProvider {
}
