// Stand-in for the Dropbox client2 SDK's DropboxAPI (no registry serves it, no server is reachable):
// the drive is the local folder <filemaster.cloud.root>/dropbox (default <external storage>/CloudDrives),
// Dropbox paths ("/a/b.txt") name files below it, and each call does its work there, throwing the
// checked DropboxException for every failure, as the app's worker threads expect.
package com.dropbox.client2;

import android.graphics.Bitmap;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import localdrive.LocalDrive;

public class DropboxAPI<S extends Session> {

    public enum ThumbSize { ICON_128x128 }

    public enum ThumbFormat { JPEG }

    /** One file or folder; contents holds a folder's children when it was listed, else is empty. */
    public static class Entry {
        public String path;
        public boolean isDir;
        public long bytes;
        /** Last change in milliseconds. */
        public long modified;
        public List<Entry> contents = new ArrayList<Entry>();

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /**
     * fileLimit, hash and rev are ignored in this stub, so it never reports an unchanged folder or
     * a listing over the limit and always describes the current entry, unlike the Dropbox SDK.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File f = existing(path);
        return entry(f, LocalDrive.clean(path), list);
    }

    /**
     * rev is ignored here, so the latest file is always read.
     */
    public void getFile(String path, String rev, OutputStream out, ProgressListener listener) throws DropboxException {
        File f = existing(path);
        if (f.isDirectory())
            throw new DropboxException(path + " is a folder");
        try {
            InputStream in = new FileInputStream(f);
            try {
                copy(in, out, f.length(), listener);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /** Writes a JPEG of the picture at path, scaled to fit 128x128. */
    public void getThumbnail(String path, OutputStream out, ThumbSize size, ThumbFormat format, ProgressListener listener) throws DropboxException {
        // size, format and listener are ignored in this stub: the result is always a 128x128 JPEG
        // and no progress is reported.
        File f = existing(path);
        try {
            Bitmap bm = LocalDrive.thumbnail(f, 128, 128);
            if (bm == null)
                throw new DropboxException(path + " is no picture");
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            throw new DropboxException(e);
        } catch (RuntimeException e) {
            throw new DropboxException(e);
        }
    }

    /** Stores length bytes of in at path, replacing a file of that name. */
    public void putFileOverwrite(String path, InputStream in, long length, ProgressListener listener) throws DropboxException {
        // Returns nothing in this stub, whereas the Dropbox SDK returns the Entry of the stored
        // file.
        File target = local(path);
        File parent = target.getParentFile();
        if (target.isDirectory() || (!parent.isDirectory() && !parent.mkdirs()))
            throw new DropboxException("cannot write " + path);
        File part = LocalDrive.part(target);
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                copy(in, out, length, listener);
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(target))
                throw new IOException("cannot write " + path);
        } catch (IOException e) {
            part.delete();
            throw new DropboxException(e);
        }
    }

    /**
     * Returns nothing here; the Dropbox SDK returns the moved entry.
     */
    public void move(String from, String to) throws DropboxException {
        File src = existing(from);
        File dst = free(to, from);
        if (!src.renameTo(dst))
            throw new DropboxException("cannot move " + from + " to " + to);
    }

    /**
     * Returns nothing here; the Dropbox SDK returns the copied entry.
     */
    public void copy(String from, String to) throws DropboxException {
        File src = existing(from);
        File dst = free(to, from);
        try {
            LocalDrive.copyTree(src, dst);
        } catch (IOException e) {
            LocalDrive.deleteTree(dst);
            throw new DropboxException(e);
        }
    }

    public void delete(String path) throws DropboxException {
        File f = existing(path);
        if ("/".equals(LocalDrive.clean(path)) || !LocalDrive.deleteTree(f))
            throw new DropboxException("cannot delete " + path);
    }

    /**
     * Returns nothing here; the Dropbox SDK returns the new folder's entry.
     */
    public void createFolder(String path) throws DropboxException {
        File dst = free(path, null);
        if (!dst.mkdir())
            throw new DropboxException("cannot create " + path);
    }

    private File local(String path) throws DropboxException {
        if (!session.isLinked())
            throw new DropboxException("session not linked");
        File f = LocalDrive.at(LocalDrive.root("dropbox"), path);
        if (f == null)
            throw new DropboxException("bad path " + path);
        return f;
    }

    private File existing(String path) throws DropboxException {
        File f = local(path);
        if (!f.exists())
            throw new DropboxException(path + " not found");
        return f;
    }

    /** A target that must not exist yet, in an existing folder, and not inside source. */
    private File free(String path, String source) throws DropboxException {
        File f = local(path);
        if (f.exists())
            throw new DropboxException(path + " already exists");
        if (!f.getParentFile().isDirectory())
            throw new DropboxException(path + ": no such folder");
        if (source != null && LocalDrive.inside(LocalDrive.clean(path), LocalDrive.clean(source)))
            throw new DropboxException("cannot put " + source + " into itself");
        return f;
    }

    private static Entry entry(File f, String path, boolean list) {
        Entry e = new Entry();
        e.path = path;
        e.isDir = f.isDirectory();
        e.bytes = e.isDir ? 0 : f.length();
        e.modified = f.lastModified();
        if (list && e.isDir)
            for (File c : LocalDrive.list(f))
                e.contents.add(entry(c, ("/".equals(path) ? "" : path) + "/" + c.getName(), false));
        return e;
    }

    private static void copy(InputStream in, OutputStream out, final long total, final ProgressListener listener) throws IOException {
        LocalDrive.copy(in, out, listener == null ? null : new LocalDrive.Progress() {
            public boolean done(long bytes) {
                listener.onProgress(bytes, total);
                return true;
            }
        });
    }
}
