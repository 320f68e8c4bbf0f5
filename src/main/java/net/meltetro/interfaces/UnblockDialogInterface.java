/*
 * Callback asking the implementer to show a dialog for a contact's name, jid and image path.
 */
package net.meltetro.interfaces;

public interface UnblockDialogInterface {

    void showDialog(String name, String jid, String imgPath);
}
