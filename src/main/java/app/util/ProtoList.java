/*
 * Untyped ArrayList that the readers fill with repeated values or parsed messages.
 */
package app.util;

import java.util.ArrayList;

public class ProtoList extends ArrayList<Object> {
}
