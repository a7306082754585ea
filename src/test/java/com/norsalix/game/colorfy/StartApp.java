/*
 * Drives the app from its launcher intent through each activity it starts in turn, with local
 * servers running, and saves PNG screenshots. startServers prepares a temporary data directory and
 * the servers once for the class. start follows intents in a loop. open builds each activity,
 * waits, shoots its window and any dialog showing over it, then advances the main looper until
 * another activity is started. shoot renders a view into a bitmap, and the shots counter it shares
 * with start numbers the files.
 */
package com.norsalix.game.colorfy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norsalix.game.colorfy.model.Catalogue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.EventCollectorServer;
import stubs.PictureFolderServer;
import stubs.ServicesServer;

/**
 * Not a test: starts the app the way a launcher would, with the stand-in servers up, follows each
 * activity the app itself starts, and writes a PNG of each screen and of a dialog shown over it to
 * target/screens/. Surefire's default includes skip this class, so it only runs when asked for:
 *
 * <pre>mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static File data;
    private static ServicesServer services;
    private static EventCollectorServer events;
    private static PictureFolderServer pictures;

    /**
     * The screens.dir system property overrides the output folder, which otherwise is
     * target/screens under the working directory.
     */
    private final File outDir = new File(System.getProperty("screens.dir", "target/screens"));
    /**
     * Running count of written shots; it numbers the file names and is reported once the run ends.
     */
    private int shots;

    /** Runs before Robolectric creates the Application, as the servers are up before a device starts the app. */
    @BeforeClass
    public static void startServers() throws IOException {
        data = Files.createTempDirectory("start").toFile();
        // the services' data: the country of this machine's address
        File servicesData = new File(data, "services");
        servicesData.mkdirs();
        Files.write(new File(servicesData, "ip_country.txt").toPath(), "127.0.0.1 US\n".getBytes("UTF-8"));
        services = new ServicesServer(servicesData);
        services.start();
        // The start call returns the EventCollectorServer that is kept here for stopServers.
        events = new EventCollectorServer(new File(data, "events")).start();
        // the picture folder holds the same bundle the app ships with
        pictures = new PictureFolderServer(new File("src/main/assets"));
    }

    @AfterClass
    public static void stopServers() throws IOException {
        services.stop();
        events.stop();
        pictures.stop();
        // The temporary directory and its contents are removed only after every server has been
        // stopped.
        FileUtils.deleteDirectory(data);
    }

    @Test
    public void start() throws Exception {
        outDir.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives the launcher intent with its component set; if it is
        // null, the loop never runs and no shots are written.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            intent = open(intent);
        }
        System.out.println("StartApp: wrote " + shots + " screenshot(s) to " + outDir.getAbsolutePath());
    }

    /** Opens the activity, writes its screen and a dialog over it; returns the activity it starts next. */
    private Intent open(Intent intent) throws Exception {
        // Needs an explicit component, which the launcher intent has; open passes on only intents
        // that name one.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("StartApp: opened " + cls.getName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // lets the pictures' threads and the image loads finish
        for (int i = 0; i < 40; i++) {
            // Forty 50 ms sleeps give background work about two seconds of real time, with
            // Catalogue.settle run between each.
            Thread.sleep(50);
            Catalogue.settle();
        }
        shoot(activity.getWindow().getDecorView(), cls.getSimpleName());
        // Only the most recently created dialog is checked, and it is shot only while it is
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shoot(dialog.getWindow().getDecorView(), cls.getSimpleName() + "-dialog");
        }
        // Up to twenty idles of 500 ms move the main looper's clock on by at most ten seconds,
        // waiting for the activity to start another one.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Catalogue.settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // A started intent without a component, such as an implicit one, ends the chain
                // instead of being followed.
                return next.getComponent() == null ? null : next;
            }
        }
        return null;
    }

    private void shoot(View root, String name) throws IOException {
        // The bitmap takes the view's laid-out size, so the view must already have a non-zero
        // width and height for createBitmap to accept it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter is increased before formatting, so files are named 01-Name.png,
        // 02-Name-dialog.png and so on, and sort in the order they were taken.
        File file = new File(outDir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
