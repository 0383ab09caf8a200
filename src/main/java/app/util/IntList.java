/*
 * ProtoList for ints, where addInt boxes each value through the inherited add.
 */
package app.util;

public class IntList extends ProtoList {
    public void addInt(int value) {
        add(value);
    }
}
