/*
 * Single-method interface that returns an array of SchemaField values.
 */
package app.util;

public interface FieldSchemaSource {
    SchemaField[] createFieldSchemas();
}
