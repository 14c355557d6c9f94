/*
 * The title and text of one timer alert.
 */
package unnamed;

public final class TitleAndText {

    public final String title;
    public final String text;

    public TitleAndText(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
