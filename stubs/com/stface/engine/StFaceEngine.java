// Stand-in for the ST face engine (outside code) under the project's ST adapter; a plain frame
// rule, no image analysis. A frame whose bytes are not all zero holds a face, an all-zero frame
// has none (onNoFace). Each face frame completes one of actionCount actions (onActionDone); the
// frame that finishes the last one (or the first face frame when actionCount is 0) is the result
// (onSuccess). Nothing completed timeoutMs after the first frame: onTimeout, once. After a
// completion frames are ignored until reset(). Callbacks run on the caller's thread.
package com.stface.engine;

import android.os.SystemClock;

public class StFaceEngine {

    public interface Listener {
        void onNoFace();

        void onActionDone();

        void onSuccess(byte[] bestFrame);

        void onTimeout();
    }

    private final int actionCount;
    private final long timeoutMs;
    private final Listener listener;
    /** 第一帧的时间，-1 表示还没收到帧 */
    private long startTime = -1;
    private int doneCount = 0;
    private boolean completed = false;

    public StFaceEngine(int actionCount, long timeoutMs, Listener listener) {
        this.actionCount = actionCount;
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }

    public void feed(byte[] frame) {
        if (completed) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (startTime < 0) {
            startTime = now;
        }
        if (now - startTime > timeoutMs) {
            completed = true;
            listener.onTimeout();
            return;
        }
        if (!hasFace(frame)) {
            listener.onNoFace();
            return;
        }
        if (doneCount < actionCount) {
            doneCount++;
            listener.onActionDone();
        }
        if (doneCount >= actionCount) {
            completed = true;
            listener.onSuccess(frame);
        }
    }

    public void reset() {
        startTime = -1;
        doneCount = 0;
        completed = false;
    }

    private static boolean hasFace(byte[] frame) {
        for (byte b : frame) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }
}
