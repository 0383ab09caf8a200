/*
 * Empty class that implements SchemaField and adds no members.
 */
package app.util;

public class DefaultSchemaField implements SchemaField {
}
