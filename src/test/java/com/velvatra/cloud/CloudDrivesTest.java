package com.velvatra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.box.androidlib.activities.BoxAuthentication;
import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives each of the Dropbox, SkyDrive, Box and Baidu providers the way CloudFragment does. */
@RunWith(RobolectricTestRunner.class)
public class CloudDrivesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("drives");
        System.setProperty("filemaster.cloud.root", root.getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Class<?> c : new Class<?>[] { CloudDropbox.class, CloudSkyDrive.class, CloudBox.class, CloudBaidu.class }) {
            java.lang.reflect.Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void dropboxSignsInThroughItsActivityAndWorksOnTheDrive() throws Exception {
        CloudDropbox drive = CloudDropbox.instance(activity);
        assertFalse(drive.isLogin());
        Auth auth = new Auth();
        drive.login(auth);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(com.dropbox.client2.android.AuthActivity.class, started).setup();
        drive.finishAuth(); // CloudFragment.onResume
        await(() -> auth.ok);
        assertTrue(drive.isLogin());
        assertTrue(activity.getSharedPreferences("FileMasterInfo", 0).contains("ACCESS_KEY"));
        exercise(drive, new File(root, "dropbox"), "Dropbox");
    }

    @Test
    public void skyDriveSignsInOnTheMainThreadAndWorksOnTheDrive() throws Exception {
        CloudSkyDrive drive = CloudSkyDrive.instance(activity);
        Auth auth = new Auth();
        drive.login(auth);
        await(() -> auth.ok);
        assertTrue(drive.isLogin());
        exercise(drive, new File(root, "skydrive"), "SkyDrive");
    }

    @Test
    public void boxSignsInThroughRequest110AndWorksOnTheDrive() throws Exception {
        CloudBox drive = CloudBox.instance(activity);
        Auth auth = new Auth();
        drive.login(auth);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(110, request.requestCode);
        BoxAuthentication box = Robolectric.buildActivity(BoxAuthentication.class, request.intent).setup().get();
        assertEquals(1, shadowOf(box).getResultCode());
        // what HomeActivity.onActivityResult does for request 110
        CloudBox.storeKeys(activity, shadowOf(box).getResultIntent());
        drive.finishAuth();
        await(() -> auth.ok);
        exercise(drive, new File(root, "box"), "Box");
    }

    @Test
    public void baiduSignsInOnTheMainThreadAndWorksOnTheDrive() throws Exception {
        CloudBaidu drive = CloudBaidu.instance(activity);
        Auth auth = new Auth();
        drive.login(auth);
        await(() -> auth.ok);
        exercise(drive, new File(root, "baidu/apps/filemaster"), "\u767e\u5ea6\u4e91\u76d8");
    }

    @Test
    public void picturesGetThumbnailsFromDropboxAndBaidu() throws Exception {
        new File(com.velvatra.common.ResourceManager.TEMP_PATH).mkdirs();
        List<CloudInterface> drives = new ArrayList<CloudInterface>();
        drives.add(CloudDropbox.instance(activity));
        drives.add(CloudBaidu.instance(activity));
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        for (String dir : new String[] { "dropbox", "baidu/apps/filemaster" }) {
            File f = new File(root, dir + "/pic.png");
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        for (CloudInterface drive : drives) {
            Auth auth = new Auth();
            drive.login(auth);
            if (drive instanceof CloudDropbox) {
                Robolectric.buildActivity(com.dropbox.client2.android.AuthActivity.class).setup();
                drive.finishAuth();
            }
            await(() -> auth.ok);
            run(l -> drive.listFile(-1, l));
            ImageView view = new ImageView(activity);
            drive.getThumb(0, view);
            await(() -> view.getDrawable() != null);
            Bitmap thumb = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertTrue(drive.getClass().getSimpleName(), thumb.getWidth() <= 128 && thumb.getWidth() == 2 * thumb.getHeight());
        }
    }

    /** Each provider's own check turns the drive's refusal of an existing name into onError. */
    @Test
    public void creatingAFolderWhoseNameExistsFailsOnEveryDrive() throws Exception {
        List<CloudInterface> drives = new ArrayList<CloudInterface>();
        drives.add(CloudDropbox.instance(activity));
        drives.add(CloudSkyDrive.instance(activity));
        drives.add(CloudBaidu.instance(activity));
        for (CloudInterface drive : drives) {
            Auth auth = new Auth();
            drive.login(auth);
            if (drive instanceof CloudDropbox) {
                Robolectric.buildActivity(com.dropbox.client2.android.AuthActivity.class).setup();
                drive.finishAuth();
            }
            await(() -> auth.ok);
        }
        CloudBox box = CloudBox.instance(activity);
        Intent data = new Intent().putExtra("AUTH_TOKEN", "t");
        CloudBox.storeKeys(activity, data);
        box.finishAuth();
        drives.add(box);
        new File(root, "baidu/apps/filemaster").mkdirs();
        for (CloudInterface drive : drives) {
            run(l -> drive.listFile(-1, l));
            assertEquals(Op.DONE, run(l -> drive.creatFolder("same", l)));
            assertEquals(drive.getClass().getSimpleName(), Op.FAILED, run(l -> drive.creatFolder("same", l)));
        }
    }

    /** List, open a sub-folder, download, upload, rename, copy, move, delete and create a folder. */
    private void exercise(CloudInterface drive, File dir, String rootTitle) throws Exception {
        write(new File(dir, "docs/a.txt"), "hello");
        write(new File(dir, "readme.txt"), "read me");
        assertEquals(Op.DONE, run(l -> drive.listFile(-1, l)));
        assertEquals("[docs, readme.txt]", names(drive));
        assertEquals(rootTitle, drive.getCurrentFolderName());

        assertEquals(Op.DONE, run(l -> drive.listFile(0, l)));
        assertEquals("[a.txt]", names(drive));
        assertEquals("docs", drive.getCurrentFolderName());

        File local = tmp.newFile("a-copy.txt");
        Op download = new Op();
        drive.downloadFile(file(drive, "a.txt").path, local.getPath(), download);
        assertEquals(Op.DONE, download.await());
        assertEquals("hello", read(local));
        assertEquals(5, download.total);

        File up = new File(tmp.newFolder("local"), "up.txt");
        write(up, "uploaded");
        assertEquals(Op.DONE, run(l -> drive.uploadFile(up, l)));
        assertEquals("uploaded", read(new File(dir, "docs/up.txt")));

        run(l -> drive.reQueryFile(l));
        assertEquals(Op.DONE, run(l -> drive.rename(file(drive, "up.txt").path, "up2.txt", l)));
        run(l -> drive.reQueryFile(l));
        assertEquals("[a.txt, up2.txt]", names(drive));

        OFile a = new OFile(file(drive, "a.txt"));
        OFile up2 = new OFile(file(drive, "up2.txt"));
        Op parent = new Op();
        assertTrue(drive.returnToParent(parent));
        assertEquals(Op.DONE, parent.await());
        assertEquals(Op.DONE, run(l -> drive.copyFile(a, l)));
        assertEquals(Op.DONE, run(l -> drive.moveFile(up2, l)));
        assertEquals("hello", read(new File(dir, "a.txt")));
        assertTrue(new File(dir, "docs/a.txt").exists());
        assertEquals("uploaded", read(new File(dir, "up2.txt")));
        assertFalse(new File(dir, "docs/up2.txt").exists());

        run(l -> drive.reQueryFile(l));
        assertEquals(Op.DONE, run(l -> drive.deleteFile(file(drive, "readme.txt").path, l)));
        assertFalse(new File(dir, "readme.txt").exists());
        assertEquals(Op.DONE, run(l -> drive.creatFolder("new", l)));
        assertTrue(new File(dir, "new").isDirectory());
        run(l -> drive.reQueryFile(l));
        assertEquals("[docs, new, a.txt, up2.txt]", names(drive));
        assertFalse(drive.returnToParent(new Op()));
    }

    private static class Auth implements CloudAuthListener {
        volatile boolean ok;

        public void onAuthComplete() {
            ok = true;
        }

        public void onAuthError() {
        }
    }

    private static class Op extends CloudOperationListener {
        static final String DONE = "done", FAILED = "failed";
        String result;
        long total;

        @Override
        public void onProgress(long current, long total) {
            this.total = total;
        }

        public void onComplete() {
            result = DONE;
        }

        public void onError() {
            result = FAILED;
        }

        String await() {
            CloudDrivesTest.await(() -> result != null);
            return result;
        }
    }

    private interface Call {
        void start(CloudOperationListener l);
    }

    private static String run(Call call) {
        Op op = new Op();
        call.start(op);
        return op.await();
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static CloudFile file(CloudInterface drive, String name) {
        for (CloudFile f : drive.getFiles())
            if (f.name.equals(name))
                return f;
        throw new AssertionError(name + " not listed");
    }

    private static String names(CloudInterface drive) {
        List<String> names = new ArrayList<String>();
        for (CloudFile f : drive.getFiles())
            names.add(f.name);
        return names.toString();
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
