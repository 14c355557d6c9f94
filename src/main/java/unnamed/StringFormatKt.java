/*
 * String helpers.
 */
package unnamed;

public final class StringFormatKt {

    private StringFormatKt() {
    }

    /**
     * Joins the parts in order, for example ("Точка «", "Бровка", "»") gives "Точка «Бровка»".
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
