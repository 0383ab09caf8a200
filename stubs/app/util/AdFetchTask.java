// Stand-in for the ads SDK's ad-fetch task: no ad service answers, so an empty result is queued at once.
package app.util;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdFetchTask {
    public final BlockingQueue<FetchResult> results = new LinkedBlockingQueue<>();
    public final long startTime = System.currentTimeMillis();

    public AdFetchTask(Context context, int type, int taskType, String name, String extra, AdCallback callback) {
        results.add(emptyResult());
    }

    public void report(int event, long since, Throwable thrown) {
        Log.d("AdFetchTask", "event " + event + " after " + (System.currentTimeMillis() - since) + " ms", thrown);
    }

    public static FetchResult emptyResult() {
        return new FetchResult(0);
    }
}
