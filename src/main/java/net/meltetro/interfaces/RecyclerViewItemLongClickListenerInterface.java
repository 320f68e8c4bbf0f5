package net.meltetro.interfaces;

public interface RecyclerViewItemLongClickListenerInterface {

    /**
     * Receives the number of items now selected.
     */
    void updateChatroomListingToolbar(int selectedCount);
}
