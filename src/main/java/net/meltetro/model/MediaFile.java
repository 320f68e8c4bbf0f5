/*
 * Describes one media attachment as a mutable bean with only a no-argument constructor. Every
 * value therefore comes through a setter and stays "", 0, false or an id of -1 until then. It
 * keeps the message identifiers the file belongs to, a local path, separate get and put paths,
 * type and name details, a key string and two sizes. There is no validation and no link between
 * any of the fields.
 */
package net.meltetro.model;

public class MediaFile {
    long id = -1;
    String msgID = "";
    String msgBelongID = "";
    String msgChatroomID = "";
    String filePath = "";
    /**
     * uploadFileSize and fileSize are independent fields; setting one never updates the other, so
     * callers must keep the two consistent themselves.
     */
    long uploadFileSize = 0;
    /**
     * fileS3GetPath and fileS3PutPath are stored separately, and nothing here derives one from the
     * other.
     */
    String fileS3GetPath = "";
    String fileS3PutPath = "";
    String fileUploadMimeType = "";
    String fileExt = "";
    /**
     * A bare long that defaults to 0; this class fixes no unit for it.
     */
    long fileTime = 0;
    boolean fileOutgoing = false;
    String fileName = "";
    String fileIndicator = "";
    /**
     * Held as text exactly as set; this class neither checks its format nor transforms it.
     */
    String aesKey = "";
    long fileSize = 0;
    String fileVideoThumbnail = "";

    /**
     * The only constructor, so all fields keep their declared defaults until a setter changes
     * them.
     */
    public MediaFile(){}

    public String getFileVideoThumbnail() {
        return fileVideoThumbnail;
    }

    public void setFileVideoThumbnail(String fileVideoThumbnail) {
        this.fileVideoThumbnail = fileVideoThumbnail;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public String getMsgBelongID() {
        return msgBelongID;
    }

    public void setMsgBelongID(String msgBelongID) {
        this.msgBelongID = msgBelongID;
    }

    public String getMsgChatroomID() {
        return msgChatroomID;
    }

    public void setMsgChatroomID(String msgChatroomID) {
        this.msgChatroomID = msgChatroomID;
    }

    public String getFilePath() { return filePath; }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getUploadFileSize() { return uploadFileSize; }

    public void setUploadFileSize(long uploadFileSize) {
        this.uploadFileSize = uploadFileSize;
    }

    public String getFileS3GetPath() {
        return fileS3GetPath;
    }

    public void setFileS3GetPath(String fileS3GetPath) {
        this.fileS3GetPath = fileS3GetPath;
    }

    public String getFileS3PutPath() {
        return fileS3PutPath;
    }

    public void setFileS3PutPath(String fileS3PutPath) {
        this.fileS3PutPath = fileS3PutPath;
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

    public long getFileTime() {
        return fileTime;
    }

    public void setFileTime(long fileTime) {
        this.fileTime = fileTime;
    }

    public boolean isFileOutgoing() {
        return fileOutgoing;
    }

    public void setFileOutgoing(boolean fileOutgoing) {
        this.fileOutgoing = fileOutgoing;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileIndicator() {
        return fileIndicator;
    }

    public void setFileIndicator(String fileIndicator) {
        this.fileIndicator = fileIndicator;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
