/*
 * Holds a document's name and size as text and its date as a long, through getters only; the
 * strings start empty and the date at 0.
 */
package net.meltetro.model;

public class DocumentList {
    private String documentName = "";
    private String documentSize = "";
    private long documentDate;

    public String getDocumentName(){
        return documentName;
    }

    public String getDocumentSize(){
        return documentSize;
    }

    public long getDocumentDate(){
        return documentDate;
    }
}
