// Stand-in for the ads SDK's error reporter: it writes the error to the log.
package app.util;

import android.content.Context;
import android.util.Log;

public class ErrorReporter {
    public static ErrorReporter get(Context context, String info) {
        return new ErrorReporter();
    }

    public void log(Throwable thrown, String source) {
        Log.w("ErrorReporter", source, thrown);
    }
}
