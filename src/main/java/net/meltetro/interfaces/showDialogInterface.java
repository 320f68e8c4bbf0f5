/*
 * Callback asking the implementer to show a dialog with the given title.
 */
package net.meltetro.interfaces;

public interface showDialogInterface {
    void showDialog(String title);
}
