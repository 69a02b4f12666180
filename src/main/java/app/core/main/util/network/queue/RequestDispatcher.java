/*
 * Every enqueue call shares one static Volley queue. The queue is created and started on the first
 * call, with a disk cache in a "volley" folder of the app's cache directory and a HurlStack
 * network.
 */
package app.core.main.util.network.queue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley queue, started on first use.
 */
public final class RequestDispatcher {

    private static RequestQueue queue;

    private RequestDispatcher() {
    }

    /**
     * Synchronized so that two concurrent first calls cannot each create and start a queue.
     */
    public static synchronized void enqueue(Context context, Request<?> request) {
        if (queue == null) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        queue.add(request);
    }
}
