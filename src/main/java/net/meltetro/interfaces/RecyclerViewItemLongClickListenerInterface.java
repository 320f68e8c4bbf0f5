package net.meltetro.interfaces;

public interface RecyclerViewItemLongClickListenerInterface {

    /**
     * Receives the position of the item that was long-clicked.
     */
    void updateChatroomListingToolbar(int mPosition);
}
