package com.norsalix.game.colorfy.model.picture;

/**
 * Cache of region bitmaps a paint session holds; the session never fills it.
 */
final class RegionCache {
}
