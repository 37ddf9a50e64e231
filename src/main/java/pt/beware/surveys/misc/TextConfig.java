/*
 * Plain holder with defaults of not bold, black and size 16.
 */
package pt.beware.surveys.misc;

/**
 * How a kind of survey text is drawn.
 */
public class TextConfig {

    /**
     * Defaults to false.
     */
    private boolean bold;
    /** "#RRGGBB" */
    private String color = "#000000";
    /** In sp. */
    private int size = 16;

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
