/*
 * Downloads one chat attachment on a background thread, optionally decrypts it, saves it under a
 * per-type folder on external storage and records it in the mediafile table. A caller creates it
 * with a Context, sets type, msgID, chatroomId and aesKey through the setters, then executes it
 * with the download URL as the first argument. doInBackground picks a fresh file name and reads
 * the whole body into memory with readBytes. It then writes the plain or decrypted bytes, grabs a
 * thumbnail for video, and hands everything to addToMedia. Outcomes are reported through local
 * broadcasts (onFailedDecryption, onS3ConnectionFailed, updateMediaChat), and the task's Long
 * result is always null.
 */
package net.meltetro.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import net.meltetro.security.AES;
import net.meltetro.util.DatabaseHelper;
import net.meltetro.util.General;
import net.meltetro.util.MyXMPP;

/**
 * Params are URL strings, no progress is published, and the Long result is null on every path.
 */
public class DownloadFile extends AsyncTask<String, Integer, Long> {
    /**
     * Public state shared between caller and task. type, msgID, chatroomId and aesKey are inputs
     * read during the download, while filePath, fileName, fileExt and fileVideoImage are
     * overwritten by doInBackground once the target file is chosen. Every string starts empty
     * rather than null, so the equals checks below do not throw unless a setter is given null.
     */
    public String filePath="", fileName="", fileS3Get="", aesKey = "", type = "",
            msgID = "", chatroomId = "", originalFileName = "", fileS3Put = "",
            fileUploadMimeType = "", fileExt = "", fileVideoImage = "";
    /**
     * timeStamp is set to System.currentTimeMillis() when the download starts and becomes the
     * media row's file time; fileSize is not written by this class.
     */
    public long timeStamp = 0, fileSize=0;
    /**
     * Every status report leaves through this in-process broadcaster, so only receivers registered
     * within the same app hear it.
     */
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Used for the package-name check that picks the storage root and for writing the video
     * thumbnail.
     */
    Context context;
    public DownloadFile(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.context = context;
    }
    /**
     * type picks the folder and the name prefix: image, video, document, audio or voice. Any other
     * value leaves no target file, so doInBackground throws and broadcasts onS3ConnectionFailed.
     */
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    /**
     * msgID keys the mediafile row and travels with every broadcast.
     */
    public String getMsgID() {
        return msgID;
    }
    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }
    public String getChatroomId() {
        return chatroomId;
    }
    public void setChatroomId(String chatroomId) {
        this.chatroomId = chatroomId;
    }
    public String getOriginalFileName() {
        return originalFileName;
    }
    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }
    public String getFileS3Get() {
        return fileS3Get;
    }
    public void setFileS3Get(String fileS3Get) {
        this.fileS3Get = fileS3Get;
    }
    public String getFileS3Put() {
        return fileS3Put;
    }
    public void setFileS3Put(String fileS3Put) {
        this.fileS3Put = fileS3Put;
    }
    public String getFileUploadMimeType() {
        return fileUploadMimeType;
    }
    public void setFileUploadMimeType(String fileUploadMimeType) {
        this.fileUploadMimeType = fileUploadMimeType;
    }
    public String getFileExt() {
        return fileExt;
    }
    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }
    public String getFileVideoImage() {
        return fileVideoImage;
    }
    public void setFileVideoImage(String fileVideoImage) {
        this.fileVideoImage = fileVideoImage;
    }
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public long getTimeStamp() {
        return timeStamp;
    }
    public void setTimeStamp(long timeStamp) {this.timeStamp = timeStamp;}
    public long getFileSize() {
        return fileSize;
    }
    public void setFileSize(long fileSize) {this.fileSize = fileSize;}
    public String getAesKey() {
        return aesKey;
    }
    /**
     * An empty key means the downloaded bytes are saved unchanged; a non-empty key is also stored
     * with the media row.
     */
    public void setAesKey(String aesKey) {this.aesKey = aesKey;}

/**
 * Only aurl[0], the download URL, is read. The body is later fetched through url.openStream()
 * rather than through conn.
 */
@Override
protected Long doInBackground(String... aurl) {
    try {
        URL url = new URL(aurl[0]);
        URLConnection conn = url.openConnection();
        conn.connect();
        // The extension comes from the URL text alone: a URL ending in photo.jpg gives jpg. With
        // no extension it is empty and the saved name ends in a bare dot.
        String ext = MimeTypeMap.getFileExtensionFromUrl(String.valueOf(url));
        fileExt = ext;
        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(new Date());
        // The yyyyMMdd date part of each generated name is formatted in the device's default
        // locale.
        String dateAstxt = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int min = 1;
        int max = 999998;
        new Random().nextInt(max - new Random().nextInt(max - min) - 2);
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        File mediaFile = null;
        File mediaStorageDir;
        String iname = "";
        setTimeStamp(System.currentTimeMillis());
        // Each type branch builds a folder under the external storage root, with a separate root
        // folder when the app's package name matches the one checked, and creates it with mkdirs
        // if absent. It then draws random names until one does not exist yet.
        if(getType().equals("image")) {
            if(context.getPackageName().equals("com.xun.dev")) {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "XunDev" + File.separator + "XunDev Images");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Xun" + File.separator + "Xun Images");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            }
            // nextInt(max - min + 1) yields 0 to 999997, padded to six digits, so 42 becomes
            // IMG_<yyyyMMdd>_000042.<ext>. The loop repeats only while a file of that name already
            // exists in the folder.
            do {
                int randomVal = new Random().nextInt(max - min + 1);
                String fNameRandom = String.format("%06d", randomVal);
                iname = "IMG_" + dateAstxt + "_" + fNameRandom + "." + ext;
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + iname );
                Log.i("tag", " check do while function "+randomVal);

            } while (mediaFile.exists());
        } else if(getType().equals("video")) {
            if(context.getPackageName().equals("com.xun.dev")) {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "XunDev" + File.separator + "XunDev Video");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Xun" + File.separator + "Xun Video");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            }
            do {
                int randomVal = new Random().nextInt(max - min + 1);
                String fNameRandom = String.format("%06d", randomVal);
                iname = "VID_" + dateAstxt + "_" + fNameRandom + "." + ext;
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + iname);
                Log.i("tag", " check do while function " + randomVal);

            } while (mediaFile.exists());
        } else if(getType().equals("document")) {
            if(context.getPackageName().equals("com.xun.dev")) {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "XunDev" + File.separator + "XunDev Documents");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Xun" + File.separator + "Xun Documents");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            }
            do {
                int randomVal = new Random().nextInt(max - min + 1);
                String fNameRandom = String.format("%06d", randomVal);
                iname = "DOC_" + dateAstxt + "_" + fNameRandom + "." + ext;
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + iname);
                Log.i("tag", " check do while function " + randomVal);

            } while (mediaFile.exists());
        } else if(getType().equals("audio")) {
            if(context.getPackageName().equals("com.xun.dev")) {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "XunDev" + File.separator + "XunDev Audio");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Xun" + File.separator + "Xun Audio");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            }
            do {
                int randomVal = new Random().nextInt(max - min + 1);
                String fNameRandom = String.format("%06d", randomVal);
                iname = "AUD_" + dateAstxt + "_" + fNameRandom + "." + ext;
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + iname);
                Log.i("tag", " check do while function " + randomVal);

            } while (mediaFile.exists());
        } else if(getType().equals("voice")) {
            if(context.getPackageName().equals("com.xun.dev")) {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "XunDev" + File.separator + "XunDev Voice Notes");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            } else {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Xun" + File.separator + "Xun Voice Notes");
                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }
            }
            do {
                int randomVal = new Random().nextInt(max - min + 1);
                String fNameRandom = String.format("%06d", randomVal);
                iname = "VOC_" + dateAstxt + "_" + fNameRandom + "." + ext;
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + iname);
                Log.i("tag", " check do while function " + randomVal);

            } while (mediaFile.exists());
        }
        File targetFile = mediaFile;
        conn.getContentLength();
        // Path, name and extension are published on the fields before any bytes are fetched, so
        // they hold the chosen target even if the download later fails.
        setFilePath(targetFile.getAbsolutePath());
        setFileName(iname);
        setFileExt(ext);
        System.out.println("targetFile-" + targetFile.getAbsolutePath());
        Log.i("tag", "check=>" + getType() + getMsgID() + getChatroomId());
        InputStream input = null;
        OutputStream output = null;
        Log.i("tag", "aesKey in DownloadFile set = " + !aesKey.equals(""));
        // readBytes buffers the whole response body in memory before anything is written, and the
        // stream is closed in finally even if reading throws.
        input = new BufferedInputStream(url.openStream());
        byte[] buffer;
        try {
            buffer = readBytes(input);
        } finally {
            input.close();
        }

        // Stays null when decryption throws, which the keyed write below relies on.
        byte[] updatedBytes = null;
        try{
            // Decryption is attempted even when no key is set. A failure broadcasts
            // onFailedDecryption and stops the task only when a key is set.
            updatedBytes = AES.decrypt(buffer, aesKey);
        } catch (Exception e) {
            // Receivers get the chatroomID and messageID extras to find the affected message.
            e.printStackTrace();
            Intent iLocalBroadcast = new Intent();
            iLocalBroadcast.putExtra("chatroomID", chatroomId);
            iLocalBroadcast.putExtra("messageID", msgID);
            iLocalBroadcast.setAction("onFailedDecryption");
            localBroadcastManager.sendBroadcast(iLocalBroadcast);
            if (!aesKey.equals("")) {
                return null;
            }
        }
        // No key: the raw buffer is written, and FileOutputStream truncates any file already at
        // the path.
        if(aesKey.equals("")) {
            output = new FileOutputStream(targetFile.getAbsolutePath());
            try {
                output.write(buffer);
                output.flush();
            } finally {
                output.close();
            }
            input.close();

        } else {
            // With a key, the file is written only when decryption produced bytes. A failed
            // decryption has already ended the task above, so no media row is recorded for it.
            if(!aesKey.equals("") && updatedBytes != null) {
                output = new FileOutputStream(targetFile.getAbsolutePath());
                try {
                    output.write(updatedBytes);
                    output.flush();
                } finally {
                    output.close();
                }
                input.close();
            }
        }

        if (getType().equals("video")) {
            // For video, a frame of the saved file is written as the thumbnail PNG under the same
            // name iname. A file that cannot be decoded has no thumbnail.
            Bitmap videoFrame = ThumbnailUtils.createVideoThumbnail(targetFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            ByteArrayOutputStream imageResource = new ByteArrayOutputStream();
            if (videoFrame != null) {
                videoFrame.compress(Bitmap.CompressFormat.PNG, 100, imageResource);
            }
            // An empty string is passed on when no frame was decoded, so addToMedia leaves
            // file_video_thumbnail unchanged on an existing row.
            String imageAbsPath = videoFrame == null ? "" : String.valueOf(General.writeImageFile(context, iname, imageResource.toByteArray()));
            setFileVideoImage(imageAbsPath);
            Log.i("tag", "start 2" + imageAbsPath);
            // The row is recorded as incoming (fileOutgoing false), with the download URL as its
            // S3 get path. Its size is targetFile.length(), the bytes actually on disk after any
            // decryption.
            addToMedia(getFilePath(), getFileName(), getTimeStamp(), false, getChatroomId(),
                    getMsgID(), getFileExt(), imageAbsPath, aurl[0], getType(), targetFile.length());
            Log.i("tag", "start 3");
        } else {
            // Non-video types store no thumbnail.
            addToMedia(getFilePath(), getFileName(), getTimeStamp(), false, getChatroomId(),
                    getMsgID(), getFileExt(), "", aurl[0], getType(), targetFile.length());
        }
        Log.i("tag", "running download");
    } catch (Exception e) {
        e.printStackTrace();
        e.printStackTrace();
        Intent iLocalBroadcast = new Intent();
        iLocalBroadcast.putExtra("chatroomID", chatroomId);
        iLocalBroadcast.putExtra("messageID", msgID);
        iLocalBroadcast.setAction("onS3ConnectionFailed");
        localBroadcastManager.sendBroadcast(iLocalBroadcast);
    }
    return null;
}
    /**
     * Upserts the mediafile row keyed by msgID, then broadcasts updateMediaChat. On an existing
     * row only non-empty string arguments overwrite their columns, and fileTimeStamp and fileSize
     * apply only when a new row is inserted. In both paths aes_key comes from the aesKey field,
     * not a parameter. String arguments other than msgID must be non-null, since equals is called
     * on them.
     */
    public void addToMedia(String filePath, String fileName, long fileTimeStamp, boolean fileOutgoing,
                           String chatroomId, String msgID, String ext, String file,
                           String s3GetUrl, String messageType, long fileSize) {
        // quotes are doubled so the id cannot break out of the SQL literal
        if(DatabaseHelper.dbCountRecords("mediafile", "msg_id = '"+ String.valueOf(msgID).replace("'", "''")+"'") > 0) {
            ContentValues updateValues = new ContentValues();
            if(!filePath.equals("")) {
                updateValues.put("file_path", filePath);
            }
            if(!fileName.equals("")) {
                updateValues.put("file_name", fileName);
            }
            // Unlike the string columns, file_outgoing is always written, so passing false resets
            // an existing row to 0.
            if(fileOutgoing==true) {
                updateValues.put("file_outgoing", 1);
            } else {
                updateValues.put("file_outgoing", 0);
            }
            if(!chatroomId.equals("")) {
                updateValues.put("msg_chatroom_id", chatroomId);
            }
            if(!ext.equals("")) {
                updateValues.put("file_upload_ext", ext);
            }
            Log.i("tag", "start 4=>" + file);
            if(!file.equals("")) {
                updateValues.put("file_video_thumbnail", file);
            }
            if(!s3GetUrl.equals("")) {
                updateValues.put("file_s3_get_path", s3GetUrl);
            }
            if(!aesKey.equals("")) {
                updateValues.put("aes_key", aesKey);
            }
            // The update matches on msg_id, the same key counted above.
            DatabaseHelper.updateExistingRowWithOneCondition("mediafile", updateValues, "msg_id", msgID);
            Log.i("tag", "start 4");
        } else {
            Log.i("tag", "adding");
            // New rows belong to the current login user from MyXMPP.getLoginUser() and take every
            // argument as given, empty strings included.
            MediaFile mediaFile = new MediaFile();
            Log.i("tag", "timestamp = " + fileTimeStamp);
            mediaFile.setMsgChatroomID(chatroomId);
            mediaFile.setFileExt(ext);
            mediaFile.setFileName(fileName);
            mediaFile.setFilePath(filePath);
            mediaFile.setFileTime(fileTimeStamp);
            if(fileOutgoing == true) {
                mediaFile.setFileOutgoing(true);
            } else {
                mediaFile.setFileOutgoing(false);
            }
            mediaFile.setMsgBelongID(MyXMPP.getLoginUser());
            mediaFile.setMsgID(msgID);
            mediaFile.setFileVideoThumbnail(file);
            mediaFile.setFileS3GetPath(s3GetUrl);
            mediaFile.setFileSize(fileSize);
            mediaFile.setAesKey(aesKey);
            DatabaseHelper.addMediaFile(mediaFile);
            Log.i("tag", "adding end");
        }
        Log.i("tag", "check=>"+messageType+","+chatroomId+","+messageType);
        // Sent whether the row was inserted or updated.
        Intent iLocalBroadcast = new Intent();
        iLocalBroadcast.putExtra("messageType", messageType);
        iLocalBroadcast.putExtra("chatroomID", chatroomId);
        iLocalBroadcast.putExtra("messageID", msgID);
        iLocalBroadcast.putExtra("messageBelongID", MyXMPP.getLoginUser());
        iLocalBroadcast.setAction("updateMediaChat");
        localBroadcastManager.sendBroadcast(iLocalBroadcast);
    }

    /**
     * Copies the stream into a byte array in 1024-byte reads until read returns -1; an empty
     * stream gives an empty array. The stream is left open for the caller to close, and the whole
     * body must fit in memory.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
