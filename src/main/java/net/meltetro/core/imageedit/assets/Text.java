package net.meltetro.core.imageedit.assets;

/**
 * Class of a text to place on the image: the words and their colour.
 */
public class Text {

    private String mText;
    private int mColor;

    public Text(String text, int color) {
        this.mText = text;
        this.mColor = color;
    }

    public String getText() {
        return this.mText;
    }

    public int getColor() {
        return this.mColor;
    }
}
