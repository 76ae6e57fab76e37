/*
 * Background task that walks the driver's loaded trace lines, parses each into a CAN ID and data
 * bytes, and hands them to the callback, restarting from the first line at the end.
 */
package com.dralelix.xee.driver;

import android.os.AsyncTask;

import java.util.Iterator;

final class TraceReplayTask extends AsyncTask<Void, Void, Void> {

    Boolean started = false;
    FrameCallback callback;


    @Override
    protected final Void doInBackground(Void... params){

        Iterator<String> iter = TraceReplayDriver.INSTANCE.traceLines.iterator();
        started = true;
        // replays the trace in a loop until cancelled
        while(!isCancelled() && iter.hasNext()){
            String f = iter.next();

            // Fields are whitespace-separated: index 4 is the hex CAN ID, index 5 the decimal byte
            // count, index 6 onward the hex data bytes.
            String[] l = f.split("\\s+");
            long canID = Long.parseLong(l[4], 16);
            int length = Integer.parseInt(l[5]);
            byte[] data = new byte[length];

            for (int i = 6; i < l.length; i++) data[i - 6] = (byte) Integer.parseInt(l[i], 16);
            if (callback != null) {
                callback.onFrame(canID, data);
            }
            if(!iter.hasNext())
                iter = TraceReplayDriver.INSTANCE.traceLines.iterator();
        }

        return null;
    }

    // Receives the frames read from the trace
    interface FrameCallback {
        void onFrame(long canID, byte[] data);
    }
}
