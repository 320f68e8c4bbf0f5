package net.meltetro.model;

public class Language {
    private String languageCode = "";
    private String languageName = "";
    private String languageExampleText = "";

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
