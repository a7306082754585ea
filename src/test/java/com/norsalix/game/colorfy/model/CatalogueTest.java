/*
 * Tests the picture catalogue the Application builds at start: the bundled resource folder and its
 * index are copied under the root directory, the object and duplicate CSV tables are loaded into
 * the database, and pictures are served through PictureManager. They also check that paint state
 * survives a reload, that a folder sync copies only files whose recorded checksum differs, and
 * that a bad object CSV row rolls the import back. Each test calls Catalogue.settle first so the
 * start-up work has finished.
 */
package com.norsalix.game.colorfy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;

import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureItem;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.provider.PictureProvider;
import com.norsalix.game.colorfy.model.storage.PixelDbHelper;
import com.norsalix.game.colorfy.sync.FolderSyncManager;
import com.talsaria.util.FileUtils;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.util.Event;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Event names in the order the recorder receives them. The recorder is removed after each test
     * so it stops collecting.
     */
    private final List<String> events = new ArrayList<>();
    private final EventListener recorder = new EventListener() {
        @Override
        public void onReceive(String eventName, Event event) {
            events.add(eventName);
        }
    };

    @After
    public void tearDown() {
        EventCenter.removeObserver(recorder);
    }

    @Test
    public void freshInstallBuildsTheCatalogueFromTheBundle() throws Exception {
        EventCenter.addObserver("picture_init_finished", recorder);
        Catalogue.settle();

        File root = new File(PictureFiles.getRootDir());
        assertTrue(new File(root, "index_assets.json").isFile());
        assertTrue(new File(root, "Pictures/Fantasy/p1/Fantasy_1.png_0i.png").isFile());
        // These row counts and the picture ids below are tied to the bundled CSVs and resources.
        assertEquals(12, count("PCG_PICTURE_OBJECT_RESOURCE"));
        assertEquals(14, count("PCG_PICTURE_DUPLICATE_RESOURCE"));

        PictureProvider provider = PictureManager.getInstance();
        assertTrue(provider.isInitialized());
        assertEquals(Collections.singletonList("picture_init_finished"), events);
        assertNull("Enable 0 keeps a picture out", provider.getPicture("Mandala_3.png"));
        assertTrue(provider.getPicture("Animal_1.png").isFree());
        assertFalse(provider.getPicture("Animal_2.png").isFree());
        assertEquals("the disabled variant is never picked", "Flower_3.png_1", provider.getPicture("Flower_3.png").getTitle());
        assertEquals(7, provider.getAllPictures().size());
        assertEquals(Arrays.asList("Animal_1.png", "Flower_1.png", "Fantasy_1.png", "Mandala_1.png"),
                ids(provider.getCategoryPictures()));
    }

    @Test
    public void pictureStateSurvivesAReload() throws Exception {
        Catalogue.settle();
        PictureProvider provider = PictureManager.getInstance();
        PictureInfo picture = provider.getPicture("Flower_2.png");
        picture.setState(PictureItem.PaintStatus.PAINTING);
        picture.setFree(true);

        // A reload builds new PictureInfo objects (see assertNotSame), so the PAINTING state has
        // to come back from storage, not from the old object.
        provider.reloadPictures();
        Catalogue.settle();

        PictureInfo reloaded = provider.getPicture("Flower_2.png");
        assertNotSame(picture, reloaded);
        assertEquals(PictureItem.PaintStatus.PAINTING, reloaded.getState());
        assertEquals(Collections.singletonList("Flower_2.png"), ids(provider.getMyArtPictures()));
    }

    @Test
    public void changedBundleIndexResyncsOnlyTheChangedFiles() throws Exception {
        Catalogue.settle();
        String root = PictureFiles.getRootDir();
        JSONObject saved = new JSONObject(FileUtils.readFileText(root + "index_assets.json"));
        // Setting the recorded md5 of Tips.csv to "0" makes it differ from the bundle's, so the
        // sync treats that file as changed. Level.csv keeps its recorded checksum, so its
        // overwritten local copy is left alone even though the content differs.
        saved.getJSONObject("Resource").getJSONObject("Config").getJSONObject("Tips.csv").put("md5", "0");
        Catalogue.write(root + "index_assets.json", saved.toString());
        Catalogue.write(root + "Config/Tips.csv", "id,weight\n");
        Catalogue.write(root + "Config/Level.csv", "level,exp_to_levelup,pic_compl_exp\n");

        // Returns the relative paths it copied, checked against the single changed file.
        List<String> synced = new FolderSyncManager().sync("file:///android_asset/resource/", root, null, null);

        assertEquals(Collections.singletonList("Config/Tips.csv"), synced);
        // Tips.csv is restored from the bundle, whose first data row starts with tip_1.
        assertTrue(FileUtils.readFileText(root + "Config/Tips.csv").startsWith("id,weight\ntip_1,"));
        assertEquals("level,exp_to_levelup,pic_compl_exp\n", FileUtils.readFileText(root + "Config/Level.csv"));
    }

    @Test
    public void brokenObjectRowLeavesTheTableAsItWas() throws Exception {
        Catalogue.settle();
        // Two junk lines and a row whose Enable field is "yes" follow a valid row.
        Catalogue.write(PictureFiles.getPictureObjectCsvPath(), "ID,Enable,Is_Reward,Type,Obj_Dir,Tag1,Tag2,Tag3\n-\n-\n"
                + "Animal_1.png,1,1,1,Animal,1,0,0\nAnimal_9.png,yes,1,1,Animal,1,0,0\n");

        try {
            PictureResourceSync.loadPictureObjects();
            fail("a row whose Enable is no number stops the import");
        } catch (NumberFormatException expected) {
            // the upgrade step that runs the import logs it and goes on
        }

        // No transaction is left open and the row count is unchanged, so the rows inserted before
        // the failure were rolled back. The old Animal_2 row is still there after the reload.
        assertFalse(PixelDbHelper.getInstance().database.inTransaction());
        assertEquals(12, count("PCG_PICTURE_OBJECT_RESOURCE"));
        PictureManager.getInstance().reloadPictures();
        Catalogue.settle();
        assertNotNull(PictureManager.getInstance().getPicture("Animal_2.png"));
    }

    private static long count(String table) {
        return DatabaseUtils.queryNumEntries(PixelDbHelper.getInstance().database, table);
    }

    private static List<String> ids(List<PictureInfo> pictures) {
        List<String> ids = new ArrayList<>();
        for (PictureInfo picture : pictures) {
            ids.add(picture.getId());
        }
        return ids;
    }
}
