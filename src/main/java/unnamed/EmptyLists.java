/*
 * The shared empty list.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {

    /**
     * Empty and unmodifiable, so every caller can share it.
     */
    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = Collections.EMPTY_LIST;

    private EmptyLists() {
    }
}
