/*
 * Checks that the remote picture-folder sync pulls new pictures from a local folder server into
 * the catalogue and the picture manager. Each test settles the catalogue, builds a served copy of
 * the installed bundle with one added picture, then calls RemoteFolderSync.start twice: the first
 * run fetches and stages files, and its result is only applied on the following start. The
 * server's request log, entries of path plus status code, is compared with the set the index
 * implies. await polls a condition while settling the catalogue each round. The last test feeds
 * set lists straight into importFiles, with no server.
 */
package com.norsalix.game.colorfy.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norsalix.game.colorfy.model.Catalogue;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.set.SetCache;
import com.talsaria.download.MultiFileDownloader;
import com.talsaria.util.FileUtils;
import com.talsaria.util.SpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.PictureFolderServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteFolderSyncTest {
    /**
     * Path of the added picture's thumbnail, relative to both the served folder and the picture
     * root.
     */
    private static final String THUMBNAIL = "Pictures/Animal/p1/Animal_5.png_0i.png";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Made inside each test because it needs the temporary folder's contents; tearDown tolerates a
     * test that never creates one.
     */
    private PictureFolderServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newPictureOnTheServerReachesTheCatalogue() throws Exception {
        // Settled before the bundle is read so the copies below come from a finished catalogue.
        Catalogue.settle();
        File served = serveBundleWithNewPicture();
        server = new PictureFolderServer(folder.getRoot());

        RemoteFolderSync.start();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either condition ends the wait: the stored last_folder_sync_finished flag, or
                // the new picture already being visible.
                return SpUtils.getBoolean("last_folder_sync_finished") || hasNewPicture();
            }
        });
        // The request log is copied before the second start so the assertion covers only the first
        // run's downloads.
        Set<String> fetched = new HashSet<>(server.requests);
        // A sync that finishes after the start has handed back its result is applied at the next start.
        RemoteFolderSync.start();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasNewPicture();
            }
        });

        assertNotNull(PictureManager.getInstance().getPicture("Animal_5.png"));
        assertTrue(new File(PictureFiles.getRootDir() + THUMBNAIL).isFile());
        assertEquals(FileUtils.readFileText(served + "/index.json"), FileUtils.readFileText(PictureFiles.getRootDir() + "index.json"));
        // Four 200s: the index plus the two CSVs and the thumbnail whose index entries were
        // changed; files with unchanged entries are never requested.
        assertEquals("only the index and the changed files are fetched", new HashSet<>(Arrays.asList("/resource/index.json 200",
                "/resource/Config/Picture_Object.csv 200", "/resource/Config/Picture_Duplicate.csv 200", "/resource/" + THUMBNAIL + " 200")),
                fetched);
    }

    @Test
    public void interruptedSyncResumesFromItsStagedFiles() throws Exception {
        Catalogue.settle();
        File served = serveBundleWithNewPicture();
        // Moving the thumbnail aside makes the server answer 404 for it, so the first run stops
        // partway with other files possibly staged.
        File thumbnail = new File(served, THUMBNAIL);
        File held = new File(folder.getRoot(), "held.png");
        assertTrue(thumbnail.renameTo(held));
        server = new PictureFolderServer(folder.getRoot());
        // One download at a time keeps the run's order predictable; the finally puts the value
        // back to 3 for later tests.
        MultiFileDownloader.maxConcurrent = 1;
        try {
            RemoteFolderSync.start();
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return server.requests.contains("/resource/" + THUMBNAIL + " 404");
                }
            });
            // The pause and settle let the failed run wind down before the staging folder is
            // inspected.
            Thread.sleep(200);
            Catalogue.settle();
        } finally {
            MultiFileDownloader.maxConcurrent = 3;
        }
        // tempDir is a private static field of FolderSyncManager, read by reflection with
        // get(null); its value is used as a path prefix with resource/ appended.
        Field tempDir = FolderSyncManager.class.getDeclaredField("tempDir");
        tempDir.setAccessible(true);
        String staging = tempDir.get(null) + "resource/";
        // The resumed run expects a 304 for the unchanged index and a 200 for the restored
        // thumbnail, and each CSV again only if the first run did not stage it. Example: if
        // Picture_Object.csv was staged and Picture_Duplicate.csv was not, the set gains only the
        // Picture_Duplicate.csv 200 entry.
        Set<String> expected = new HashSet<>(Arrays.asList("/resource/index.json 304", "/resource/" + THUMBNAIL + " 200"));
        for (String name : new String[]{"Config/Picture_Object.csv", "Config/Picture_Duplicate.csv"}) {
            if (!new File(staging + name).isFile()) {
                expected.add("/resource/" + name + " 200");
            }
        }
        // Cleared so the next comparison sees only the resumed run's requests.
        server.requests.clear();
        assertTrue(held.renameTo(thumbnail));

        RemoteFolderSync.start();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SpUtils.getBoolean("last_folder_sync_finished") || hasNewPicture();
            }
        });
        assertEquals("the unchanged index keeps what was staged; only the rest is fetched", expected, new HashSet<>(server.requests));
        // As in the first test, the resumed run's result is applied on this next start.
        RemoteFolderSync.start();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasNewPicture();
            }
        });
        assertTrue(hasNewPicture());
    }

    @Test
    public void aSetListWithoutCycleColumnChangesTheTypeAndFileOfASet() throws Exception {
        Catalogue.settle();
        String config = PictureFiles.getConfigDir();
        // The config files are written locally and imported directly; set.csv has no cycle column,
        // and its reward row gives the set type normal and the file set_reward_2.
        Catalogue.write(config + "set_reward_2.csv", "object_id,set\nFlower_3.png,reward\nAnimal_4.png,reward\n");
        Catalogue.write(config + "set.csv", "set,type,file_name\nrecommend,random,set_recommend\nreward,normal,set_reward_2\n");

        RemoteFolderSync.importFiles(Arrays.asList("Config/set.csv", "Config/set_reward_2.csv"));
        List<String> ids = new ArrayList<>();
        // The result must keep the row order of set_reward_2.csv.
        for (PictureInfo picture : SetCache.getPictures("reward", 2, null)) {
            ids.add(picture.getId());
        }
        assertEquals(Arrays.asList("Flower_3.png", "Animal_4.png"), ids);
    }

    /**
     * isInitialized is checked first so a manager that has not loaded yet is not asked for the
     * picture.
     */
    private static boolean hasNewPicture() {
        return PictureManager.getInstance().isInitialized() && PictureManager.getInstance().getPicture("Animal_5.png") != null;
    }

    /**
     * The server's folder: the installed bundle with one more picture, Animal_5.png, whose rows
     * and thumbnail the index lists as changed.
     */
    private File serveBundleWithNewPicture() throws Exception {
        // Files go under resource/ in the temporary folder, which matches the /resource/ prefix in
        // the request log.
        File served = new File(folder.getRoot(), "resource");
        String root = PictureFiles.getRootDir();
        for (String name : new String[]{"Config/Picture_Object.csv", "Config/Picture_Duplicate.csv"}) {
            FileUtils.copyFile(root + name, served + "/" + name);
        }
        // The new rows are appended to the installed CSV text, so every existing picture is kept;
        // the thumbnail reuses Animal_1's image.
        Catalogue.write(served + "/Config/Picture_Object.csv",
                FileUtils.readFileText(root + "Config/Picture_Object.csv") + "Animal_5.png,1,1,1,Animal,1,0,0\n");
        Catalogue.write(served + "/Config/Picture_Duplicate.csv",
                FileUtils.readFileText(root + "Config/Picture_Duplicate.csv") + "Animal_5.png_0,1,Animal_5.png,1,p1\n");
        FileUtils.copyFile(root + "Pictures/Animal/p1/Animal_1.png_0i.png", served + "/" + THUMBNAIL);
        JSONObject index = new JSONObject(FileUtils.readFileText(root + "index.json"));
        JSONObject config = index.getJSONObject("Resource").getJSONObject("Config");
        // Changing these md5 entries and adding one for the new thumbnail is what marks the three
        // files as changed; every other entry keeps its installed value and is skipped.
        config.getJSONObject("Picture_Object.csv").put("md5", "2");
        config.getJSONObject("Picture_Duplicate.csv").put("md5", "2");
        index.getJSONObject("Resource").getJSONObject("Pictures").getJSONObject("Animal").getJSONObject("p1")
                .put("Animal_5.png_0i.png", new JSONObject().put("md5", "1"));
        index.put("Data", new JSONObject().put("version", 2));
        Catalogue.write(served + "/index.json", index.toString());
        return served;
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, settling the catalogue each round; it
     * returns silently on timeout, leaving the caller's asserts to report the failure.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            Catalogue.settle();
        }
    }
}
