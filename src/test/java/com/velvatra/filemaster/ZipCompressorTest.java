package com.velvatra.filemaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZipCompressorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipThenUnzipGivesTheFolderBack() throws Exception {
        File dir = tmp.newFolder("docs");
        byte[] a = "first file".getBytes("UTF-8");
        byte[] b = new byte[20000];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31);
        Files.write(new File(dir, "a.txt").toPath(), a);
        Files.write(new File(dir, "b.bin").toPath(), b);

        // as CommonFragment.compress: archive beside the selection, progress to the handler
        final List<String> progress = new ArrayList<String>();
        ZipCompressor zipper = new ZipCompressor();
        zipper.handleProgress = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == 1001) progress.add((String) msg.obj);
            }
        };
        File zip = new File(dir.getParent(), "docs.zip");
        zipper.zip(Arrays.asList(dir), zip);
        ShadowLooper.idleMainLooper();
        assertEquals("100%", progress.get(progress.size() - 1));

        // as CommonFragment.showunzipdialog: extract beside the archive into the shown list
        File kept = new File(dir.getParent(), "docs.kept");
        assertTrue(dir.renameTo(kept));
        List<File> shown = new ArrayList<File>(Arrays.asList(zip));
        new ZipCompressor().unzipFile(zip.getAbsolutePath(), shown);

        assertEquals(Arrays.asList(zip, dir), shown);
        assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        assertEquals(2, dir.list().length);
    }

    @Test
    public void entryClimbingOutOfTheFolderIsRefused() throws IOException {
        File dir = tmp.newFolder("inbox");
        File zip = new File(dir, "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write("x".getBytes("UTF-8"));
        out.closeEntry();
        out.close();

        List<File> shown = new ArrayList<File>();
        try {
            new ZipCompressor().unzipFile(zip.getAbsolutePath(), shown);
            fail("entry with ../ was extracted");
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertEquals(0, shown.size());
    }
}
