/*
 * Two parallel lists keep each unrecognised field's tag and value at the same index. addField
 * appends to both lists in the same call, so their sizes always match.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

// Fields the schema does not know, kept in the order they were read.
public final class UnknownFields {
    final List<Integer> tags = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public static UnknownFields newInstance() {
        return new UnknownFields();
    }

    public void addField(int tag, Object value) {
        tags.add(tag);
        values.add(value);
    }
}
