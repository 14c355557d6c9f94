/*
 * The title and text of one timer alert.
 */
package unnamed;

public final class TitleAndText {

    public final Object title;
    public final Object text;

    public TitleAndText(Object title, Object text) {
        this.title = title;
        this.text = text;
    }
}
