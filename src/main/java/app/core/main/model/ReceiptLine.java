/*
 * The type and style of a line are fixed once it is built, but its text can be replaced
 * afterwards. Lines can only be made through ReceiptLineBuilder, because the constructor is
 * private.
 */
package app.core.main.model;

/**
 * One printed line of a receipt: its text, its character style and its layout type.
 */
public class ReceiptLine {

    private final int type;
    private String text;
    private final String style;

    private ReceiptLine(int type, String text, String style) {
        this.type = type;
        this.text = text;
        this.style = style;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStyle() {
        return style;
    }

    /**
     * One builder fixes a single type and stamps it on every line it builds, so it can be reused
     * for many lines of that type.
     */
    public static class ReceiptLineBuilder {

        private final int type;

        public ReceiptLineBuilder(int type) {
            this.type = type;
        }

        public ReceiptLine build(String text, String style) {
            return new ReceiptLine(type, text, style);
        }
    }
}
