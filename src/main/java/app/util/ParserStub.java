/*
 * Holds one int, kind, which is fixed at construction and has no other state.
 */
package app.util;

public final class ParserStub {
    final int kind;

    public ParserStub(int kind) {
        this.kind = kind;
    }
}
