package net.meltetro.interfaces;

public interface DocumentListInterface {

    /**
     * Receives only the clicked document's position; no path is passed.
     */
    void documentFilePath(int position);
}
