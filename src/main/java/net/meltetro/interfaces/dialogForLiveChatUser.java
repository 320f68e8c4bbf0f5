/*
 * Callback asking the implementer to show a dialog for the given sender string.
 */
package net.meltetro.interfaces;

public interface dialogForLiveChatUser {
    void displayDialog(String from);
}
