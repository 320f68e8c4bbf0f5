package net.meltetro.model;

/**
 * Has no setters, so values are fixed at construction, though the package-private fields stay
 * writable from net.meltetro.model. Fields have no defaults, so a null argument comes back as null.
 */
public class RestoreDriveDataModel {

    String backupDateTime;
    String backupDeviceName;
    String backupDeviceModel;
    String privKeyStr;
    String privAddressStr;

    public RestoreDriveDataModel(String backupDateTime, String backupDeviceName, String backupDeviceModel, String privKeyStr, String privAddressStr){
        this.backupDateTime = backupDateTime;
        this.backupDeviceName = backupDeviceName;
        this.backupDeviceModel = backupDeviceModel;
        this.privKeyStr = privKeyStr;
        this.privAddressStr = privAddressStr;
    }

    public String getBackupDateTime() {
        return backupDateTime;
    }

    public String getBackupDeviceName() {
        return backupDeviceName;
    }

    public String getBackupDeviceModel() {
        return backupDeviceModel;
    }

    public String getPrivKeyStr() {
        return privKeyStr;
    }

    public String getPrivAddressStr() {
        return privAddressStr;
    }
}
