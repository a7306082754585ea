/*
 * Builds the file paths and URLs for picture resources under the app's files directory, in
 * "resource/Pictures", "resource/Config" and "resource/Drawing". Several lookups fall back in
 * order: a local file first, then a bundled asset URL, and for images a server URL. Per-picture
 * working paths (preview, pen data, picture data, sequence) go through ensureDirectory, which
 * creates a directory under Drawing as a side effect. That directory path can come from the
 * picture's catalogue entry in PictureManager, so the catalogue should be loaded before those
 * paths are requested.
 */
package com.norsalix.game.colorfy.model.picture;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

final public class PictureFiles {
    public static String getRootDir() {
        return AppContext.getContext().getFilesDir() + "/resource/";
    }

    /**
     * For id "X", checks "<files>/resource/Pictures/X/Xj" first; if that file is absent, it
     * returns the bundled asset URL with the same relative layout.
     */
    public static String getPictureResourcePath(PictureInfo picture) {
        String path = getPictureDir(picture.getId()) + picture.getId() + "j";
        if (fileExists(path)) {
            return path;
        } else {
            String name = picture.getId();
            return "file:///android_asset/resource/Pictures/" + name + "/" + name + "j";
        }
    }

    static String getPictureDir(String id) {
        return getPicturesDir() + id + "/";
    }

    /**
     * For path "P", period "Q" and name "N", this gives "<files>/resource/Pictures/P/Q/N.pak".
     */
    public static String getPakPath(String path, String period, String name) {
        return getRootDir() + "Pictures/" + path + "/" + period + "/"
                + name + ".pak";
    }

    public static String getConfigDir() {
        return getRootDir() + "Config/";
    }

    /**
     * Goes through getPictureDirectory, so building this path also creates the picture's Drawing
     * directory if it is missing.
     */
    public static String getPreviewPath(PictureInfo picture) {
        return getPictureDirectory(picture) + "/" + picture.getId()
                + "i.png";
    }

    static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static String getPicturesDir() {
        return getRootDir() + "Pictures/";
    }

    public static String getPenDataPath(PictureInfo picture) {
        return getPictureDirectory(picture) + "/" + picture.getId() + "_pendata";
    }

    /**
     * The lookup order is local file, then bundled asset, then server URL.
     */
    public static String getPictureImagePath(String id) {
        ScreenUtils.refreshScreenMetrics();
        String file_name = getPictureDir(id) + id + "i.png";
        if (fileExists(file_name)) {
            return file_name;
        }
        // Opening the asset only probes whether it exists: the stream stays null when open throws,
        // and that null is what routes the result to the server URL below.
        String path = "resource/Pictures/" + getImagePathById(id);
        InputStream is = null;
        try {
            is = AppContext.getContext().getAssets().open(path);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (is != null) {
            return "file:///android_asset/resource/Pictures/" + getImagePathById(id);
        } else {
            return getServerUrl() + getImagePathById(id);
        }
    }

    public static String getPictureObjectCsvPath() {
        return getConfigDir() + "Picture_Object.csv";
    }

    /**
     * Any path derived from it creates its directory on first use, so callers get a directory that
     * already exists.
     */
    private static String getPictureDirectory(PictureInfo picture) {
        return ensureDirectory(picture.getId());
    }

    /**
     * Returns "Drawing/<id>" when that exists; otherwise it builds the path from the catalogue
     * entry via getImagePathById, which is why the picture must be known to PictureManager.
     */
    public static String getDrawingPath(String id) {
        String path = getRootDir() + "Drawing/" + id;
        File file = new File(path);
        if (file.exists()) {
            return path;
        } else {
            return getRootDir() + "Drawing/" + getImagePathById(id);
        }
    }

    public static String getDuplicateCsvPath() {
        return getConfigDir() + "Picture_Duplicate.csv";
    }

    /**
     * With Drawing directory "D" and id "X", the result is "D/Xs".
     */
    public static String getPictureDataPath(String id) {
        ScreenUtils.refreshScreenMetrics();
        String number = ensureDirectory(id);
        return number +"/" +id +"s";
    }

    public static String getLevelupUnlockCsvPath() {
        return getConfigDir() + "Levelup_unlock_picture.csv";
    }

    /**
     * With Drawing directory "D" and id "X", the result is "D/Xsequence".
     */
    public static String getSequencePath(String id) {
        String path = ensureDirectory(id);
        return path + "/" + id + "sequence";
    }

    public static String getServerUrl() {
        return ConfigReader.getString("http://art.pictures.example/NewArt/", new String[]{"Application", "picture_server_URL"});
    }

    /**
     * Uses the entry's name, description and title as three levels: name "A", description "B" and
     * title "C" give "A/B/Ci.png".
     */
    private static String getImagePathById(String id) {
        PictureInfo info = PictureManager.getInstance().getPicture(id);
        String name = info.getTitle();
        return info.getName() + "/"
                + info.getDescription()
                + "/"
                + name
                + "i.png";
    }

    /**
     * mkdirs also creates any missing parent directories; whether it succeeds is not checked, so
     * the path is returned either way.
     */
    private static String ensureDirectory(String id) {
        final String path = getDrawingPath(id);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }
}
