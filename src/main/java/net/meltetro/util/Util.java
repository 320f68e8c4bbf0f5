package net.meltetro.util;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.meltetro.XunApplication;
import net.meltetro.model.AlbumsModel;

/**
 * Builds the gallery's album list. An album is a folder of pictures or videos, named as the media
 * store names it (the folder name); the lists below do not overlap: the camera folder and the
 * app's own folders have lists of their own and are left out of the others.
 */
public class Util {

    /**
     * Folders of the files cursor (DATA and MEDIA_TYPE columns) that hold pictures but no videos.
     */
    public static ArrayList<AlbumsModel> getAllDirectories(Cursor cursor) {
        Set<String> images = folders(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        images.removeAll(folders(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        return albums(images);
    }

    /**
     * Folders of the files cursor that hold both pictures and videos.
     */
    public static ArrayList<AlbumsModel> getAllDirectoriesForMedia(Cursor cursor) {
        Set<String> images = folders(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        images.retainAll(folders(cursor, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        return albums(images);
    }

    /**
     * Folders of the video cursor (DATA column) that hold no pictures.
     */
    public static ArrayList<AlbumsModel> getVideo(Cursor cursor) {
        Set<String> videos = folders(cursor, -1);
        videos.removeAll(storeFolders(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        return albums(videos);
    }

    /**
     * The camera folder, when it holds any picture or video.
     */
    public static ArrayList<AlbumsModel> getCamera() {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        return folderAlbum(camera);
    }

    /**
     * The folder the app saves received pictures in, when it holds any.
     */
    public static ArrayList<AlbumsModel> getXunImages() {
        return folderAlbum(appFolder("Images"));
    }

    /**
     * The folder the app saves received videos in, when it holds any.
     */
    public static ArrayList<AlbumsModel> getXunVideo() {
        return folderAlbum(appFolder("Video"));
    }

    /**
     * Picture folders on the internal storage.
     */
    public static ArrayList<AlbumsModel> getImages2() {
        return albums(storeFolders(MediaStore.Images.Media.INTERNAL_CONTENT_URI));
    }

    /**
     * Video folders on the internal storage.
     */
    public static ArrayList<AlbumsModel> getVideo2() {
        return albums(storeFolders(MediaStore.Video.Media.INTERNAL_CONTENT_URI));
    }

    private static File appFolder(String kind) {
        String root = XunApplication.getContext().getPackageName().equals("com.xun.dev") ? "XunDev" : "Xun";
        return new File(Environment.getExternalStorageDirectory() + File.separator + root + File.separator + root + " " + kind);
    }

    private static boolean isOwnListFolder(String folderName) {
        return folderName.equals("Camera") || folderName.equals(appFolder("Images").getName()) || folderName.equals(appFolder("Video").getName());
    }

    /**
     * Folder names of the cursor's rows, in cursor order; with mediaType >= 0 only rows of that
     * media type.
     */
    private static Set<String> folders(Cursor cursor, int mediaType) {
        Set<String> result = new LinkedHashSet<>();
        if (cursor == null) {
            return result;
        }
        int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        int typeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (mediaType >= 0 && (typeColumn < 0 || cursor.getInt(typeColumn) != mediaType)) {
                continue;
            }
            String path = cursor.getString(dataColumn);
            if (path == null) {
                continue;
            }
            File parent = new File(path).getParentFile();
            if (parent != null && !isOwnListFolder(parent.getName())) {
                result.add(parent.getName());
            }
        }
        return result;
    }

    private static Set<String> storeFolders(android.net.Uri uri) {
        Set<String> result = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            cursor = XunApplication.getContext().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            result = folders(cursor, -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static ArrayList<AlbumsModel> folderAlbum(File folder) {
        String[] files = folder.list();
        Set<String> result = new LinkedHashSet<>();
        if (files != null && files.length > 0) {
            result.add(folder.getName());
        }
        return albums(result);
    }

    private static ArrayList<AlbumsModel> albums(Set<String> folderNames) {
        ArrayList<AlbumsModel> albums = new ArrayList<>();
        for (String folderName : folderNames) {
            AlbumsModel album = new AlbumsModel();
            album.folderName = folderName;
            albums.add(album);
        }
        return albums;
    }
}
