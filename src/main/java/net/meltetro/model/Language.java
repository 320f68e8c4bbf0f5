/*
 * Holds a language code, its display name and an example text, all set once by the constructor and
 * read through getters. With no setters, a Language never changes after construction.
 */
package net.meltetro.model;

public class Language {
    private String languageCode = "";
    private String languageName = "";
    private String languageExampleText = "";

    public Language(String languageCode, String languageName, String languageExampleText) {
        this.languageCode = languageCode;
        this.languageName = languageName;
        this.languageExampleText = languageExampleText;
    }

    public String getLanguageCode(){
        return languageCode;
    }

    public String getLanguageName(){
        return languageName;
    }

    public String getLanguageExampleText(){
        return languageExampleText;
    }
}
