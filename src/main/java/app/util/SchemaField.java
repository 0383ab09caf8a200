/*
 * Marker interface with no methods, implemented by DefaultSchemaField.
 */
package app.util;

public interface SchemaField {
}
