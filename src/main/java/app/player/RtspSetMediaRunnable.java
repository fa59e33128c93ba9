/*
 * Runs on a pool thread and performs the last step of an RtspSetMediaTask: it loads the requested
 * URL into RtspAndIjkPlayer after its mode switch.
 */
package app.player;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

    class RtspSetMediaRunnable extends VRunnable {
        final RtspSetMediaTask task;

        RtspSetMediaRunnable(RtspSetMediaTask task, String name) {
            super(name);
            this.task = task;
        }

        @Override
        public void vrun(){
            try {
                // The player is the lock that getIntOption takes, which makes the staleness check
                // and the load atomic against new requests.
                synchronized (task.player) {
                    // a newer request has superseded this one
                    if (task.requestId != task.player.requestCounter) return;
                    task.player.setMediaSource(task.url, task.playType, task.autoPlay);
                }
            } catch (PlayerException e) {
                VLog.e("RtspAndIjkPlayerLib", e);
            }
        }
    }
