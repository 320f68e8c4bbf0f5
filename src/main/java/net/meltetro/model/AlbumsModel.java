/*
 * Holds an album folder name, public so callers may assign it directly.
 */
package net.meltetro.model;

public class AlbumsModel {
    public String folderName = "";

    public String getFolderName(){
        return folderName;
    }
}
