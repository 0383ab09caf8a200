// Stand-in for the ads SDK's ad-fetch result: only its result code.
package app.util;

public class FetchResult {
    public final int code;

    public FetchResult(int code) {
        this.code = code;
    }
}
