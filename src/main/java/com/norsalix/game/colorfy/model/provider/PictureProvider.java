/*
 * Interface only: lookups by id, by id list and of the default and current picture, the My Art and
 * category lists, the experience total, and calls that add pictures or change the category
 * display, each tagged with an unlock source. runInDatabaseThread hands a Runnable to the
 * provider's database thread, and isInitialized tells whether the provider is ready.
 */
package com.norsalix.game.colorfy.model.provider;

import com.norsalix.game.colorfy.model.PictureInfo;

import java.util.List;

/**
 * The picture catalogue: the loaded pictures, the lists built from them (My Art, the home
 * category list, the daily challenge) and the home list's additions.
 */
public interface PictureProvider {
    void reloadPictures();

    List<PictureInfo> getMyArtPictures();

    List<PictureInfo> getCategoryPictures();

    List<PictureInfo> getAllPictures();

    int getTotalExperience();

    List<String> getCategoryIds();

    PictureInfo getPicture(String id);

    List<PictureInfo> getPictures(List<String> idList);

    PictureInfo getDefaultPicture();

    PictureInfo getCurrentPicture();

    void setCurrentPicture(PictureInfo picture);

    byte[] getKey();

    void runInDatabaseThread(Runnable runnable);

    void addPictures(List<PictureInfo> pictures, PictureInfo.UnlockSource source);

    void updateCategoryDisplay(List<String> ids, PictureInfo.UnlockSource source);

    boolean isInitialized();
}
