/* Stand-in for the legacy Google Drive Android API (com.google.android.gms:play-services-drive, not served by Maven Central;
 * the Drive service it talked to is shut down): only the members this app calls. The app folder is kept in a local
 * directory under the app's files dir (files/drive/<account>/appfolder), one content file and one metadata file per Drive file. */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Every call runs on one background thread; listeners added without an executor run on the main thread. */
public class DriveResourceClient {
    private static final Executor IO = Executors.newSingleThreadExecutor();

    private final Context context;
    private final String account;

    DriveResourceClient(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    public Task<DriveFolder> getAppFolder() {
        return Tasks.call(IO, () -> {
            File dir = new File(context.getFilesDir(), "drive/" + account + "/appfolder");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            return new DriveFolder(dir);
        });
    }

    /** Files of the folder whose metadata passes every filter of the query, oldest first. */
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        return Tasks.call(IO, () -> {
            List<Metadata> found = new ArrayList<>();
            File[] names = folder.dir.listFiles();
            if (names != null) {
                for (File f : names) {
                    String name = f.getName();
                    if (!name.endsWith(Metadata.SUFFIX)) {
                        continue;
                    }
                    DriveFile file = new DriveFile(folder.dir, name.substring(0, name.length() - Metadata.SUFFIX.length()));
                    if (!file.contentFile().isFile()) {
                        continue;
                    }
                    Metadata metadata = Metadata.read(file);
                    if (query.matches(metadata)) {
                        found.add(metadata);
                    }
                }
            }
            Metadata[] sorted = found.toArray(new Metadata[0]);
            Arrays.sort(sorted, (a, b) -> a.getCreatedDate().compareTo(b.getCreatedDate()));
            return new MetadataBuffer(Arrays.asList(sorted));
        });
    }

    /** New empty contents, written to a pending file in the cache dir until createFile. */
    public Task<DriveContents> createContents() {
        return Tasks.call(IO, () -> {
            File dir = new File(context.getCacheDir(), "drive-pending");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File pending = File.createTempFile("contents", null, dir);
            return new DriveContents(pending, null, new FileOutputStream(pending));
        });
    }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changeSet, DriveContents contents) {
        return Tasks.call(IO, () -> {
            contents.getOutputStream().close();
            DriveFile file = new DriveFile(folder.dir, UUID.randomUUID().toString());
            if (!contents.file.renameTo(file.contentFile())) {
                copy(contents.file, file.contentFile());
                contents.file.delete();
            }
            java.util.Properties props = (java.util.Properties) changeSet.props.clone();
            props.setProperty("created", String.valueOf(System.currentTimeMillis()));
            OutputStream out = new FileOutputStream(file.metadataFile());
            try {
                props.store(out, null);
            } finally {
                out.close();
            }
            return file;
        });
    }

    /** Opens the file for reading; only DriveFile.MODE_READ_ONLY is kept here. */
    public Task<DriveContents> openFile(DriveFile file, int mode) {
        return Tasks.call(IO, () -> {
            if (mode != DriveFile.MODE_READ_ONLY) {
                throw new IllegalArgumentException("unsupported mode " + mode);
            }
            return new DriveContents(file.contentFile(), new FileInputStream(file.contentFile()), null);
        });
    }

    /** Closes the contents without saving them; new contents' pending file is removed. */
    public Task<Void> discardContents(DriveContents contents) {
        return Tasks.call(IO, () -> {
            contents.close();
            return null;
        });
    }

    public Task<Void> delete(DriveFile file) {
        return Tasks.call(IO, () -> {
            if (!file.metadataFile().delete() | !file.contentFile().delete()) {
                throw new IOException("cannot delete " + file);
            }
            return null;
        });
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
