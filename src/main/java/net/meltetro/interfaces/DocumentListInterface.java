package net.meltetro.interfaces;

public interface DocumentListInterface {

    /**
     * Receives only a count of documents; no path is passed.
     */
    void documentFilePath(int documentCount);
}
