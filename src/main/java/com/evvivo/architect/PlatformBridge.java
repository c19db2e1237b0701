/*
 * Carries JSON calls from the web view's JavaScript to a native peer that is created in the
 * constructor and released in destroy. Async calls are queued on a worker thread, which joins
 * everything queued so far into one JSON array per native call. Sync calls first wait until that
 * queue is drained, so they reach native code after every async call queued before them. Both
 * paths skip the native call once the parent view reports that its activity is finishing.
 * connectNative links the peer to a native view's address.
 */
package com.evvivo.architect;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.AbstractQueue;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

class PlatformBridge extends ArchitectInterface implements Lifecycle {

    static final String TAG = "PlatformBridge";
    private final ArchitectWebView parentView;
    private final JsCallWorker worker = new JsCallWorker("JsWorker");
    /**
     * Handle of the native peer, passed to every native call and freed by destroyNative.
     */
    private final long nativePtr;

    public PlatformBridge(Context context, ArchitectWebView architectWebView) {
        super(context);
        parentView = architectWebView;
        nativePtr = createNative();
        worker.start();
    }

    @JavascriptInterface
    public void destroy() {
        // Stops the worker and waits for it to end before the native peer is released, so no batch
        // is sent to a destroyed peer.
        worker.interrupt();
        try {
            worker.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        destroyNative(nativePtr);
    }

    @JavascriptInterface
    public String callSync(final String json) {
        return worker.callSync(json);
    }

    @JavascriptInterface
    public void callAsync(final String json) {
        worker.enqueue(json);
    }

    @JavascriptInterface
    public String callSyncImpl(final String json) {
        // While the activity is finishing, the native call is skipped and an empty string is
        // returned.
        if (!parentView.isActivityFinishing()) {
            return callSyncImplInternal(nativePtr, json);
        }
        return "";
    }

    @JavascriptInterface
    public void callAsyncImpl(final String json) {
        if (!parentView.isActivityFinishing()) {
            callAsyncImplInternal(nativePtr, json);
        }
    }

    /**
     * Lifecycle pause and resume take no action here.
     */
    @JavascriptInterface
    public void pause() {
    }

    @JavascriptInterface
    public void resume() {
    }

    public void connectNative(long architectViewPtr) {
        setNativeArchitectView(nativePtr, architectViewPtr);
    }

    @Override
    String getInterfaceName() {
        return TAG;
    }

    public native long createNative();

    public native void destroyNative(long nativePtr);

    private native String callSyncImplInternal(long nativePtr, String json);

    private native void callAsyncImplInternal(long nativePtr, String json);

    private native void setNativeArchitectView(long nativePtr, long architectViewCppAddr);

    final class JsCallWorker extends Thread {

        private final AbstractQueue<String> queue = new ConcurrentLinkedQueue();
        private StringBuilder batchBuffer;

        public JsCallWorker(final String name) {
            super(name);
        }

        /**
         * The worker holds its own monitor throughout and gives it up only inside wait, so enqueue
         * and callSync run only while it waits for work. An interrupt during that wait ends the
         * loop.
         */
        public synchronized void run() {
            while (!isInterrupted()) {
                try {
                    awaitQueue();
                } catch (final InterruptedException e) {
                    break;
                }
                final List<String> queuedJsonElements = new LinkedList<String>();
                // The size counts one char for the closing bracket, len-1 for each array (brackets
                // dropped, separator added) and len+1 for each other item. For example, "[a]" and
                // "b" give 1+2+2 = 5, the length of "[a,b]".
                int batchBufferSize = 1;
                while (!queue.isEmpty()) {
                    final String json = queue.poll();
                    queuedJsonElements.add(json);
                    final boolean isJsArrToAppend = json.startsWith("[");
                    batchBufferSize += isJsArrToAppend ? json.length() - 1 : json.length() + 1;
                }
                sendBatch(queuedJsonElements, batchBufferSize);
            }
        }

        private void sendBatch(final List<String> queuedJsonElements, final int batchBufferSize) {
            if (queuedJsonElements.isEmpty()) {
                return;
            }

            final String jsonBatch;
            // A single queued string is sent unchanged, without being wrapped in an array.
            if (queuedJsonElements.size() == 1) {
                jsonBatch = queuedJsonElements.get(0);
            } else {
                // The builder is kept between batches and is replaced only when it is too small
                // for this one.
                if (batchBuffer == null || batchBuffer.capacity() < batchBufferSize) {
                    batchBuffer = new StringBuilder(batchBufferSize);
                } else {
                    batchBuffer.setLength(0);
                }

                // Holds '[' until the first element is written, then ','.
                char curChar = '[';
                for (final String json : queuedJsonElements) {
                    final boolean isJsArrToAppend = json.startsWith("[");
                    if (isJsArrToAppend) {
                        // Array elements are spliced in without their outer brackets, so "[a]" and
                        // "b" become "[a,b]"; an empty array adds nothing.
                        final String elements = json.substring(1, json.length() - 1);
                        if (elements.trim().isEmpty()) {
                            continue;
                        }
                        batchBuffer.append(curChar).append(elements);
                    } else {
                        batchBuffer.append(curChar).append(json);
                    }
                    curChar = ',';
                }
                // If every item was an empty array, nothing was written and the batch becomes
                // "[]".
                batchBuffer.append(curChar == '[' ? "[]" : "]");
                jsonBatch = batchBuffer.toString();
            }

            callAsyncImpl(jsonBatch);
        }

        @SuppressWarnings("all")
        private void awaitQueue() throws InterruptedException {
            while (queue.isEmpty()) {
                // Wakes callSync waiters each time the queue is found empty, then sleeps until
                // enqueue notifies.
                notifyAll();
                wait();
            }
        }

        @JavascriptInterface
        public synchronized void enqueue(final String json) {
            queue.add(json);
            notifyAll();
        }

        /**
         * Once the worker has ended, as after destroy, queued calls are no longer waited for.
         */
        @JavascriptInterface
        public synchronized String callSync(final String json) {
            try {
                // Waiting releases the monitor so the worker can drain the queue. An interrupt
                // ends the wait, and the call goes ahead.
                while (queue.size() > 0 && isAlive()) {
                    wait();
                }
            } catch (final InterruptedException e) {
            }
            return callSyncImpl(json);
        }
    }
}
