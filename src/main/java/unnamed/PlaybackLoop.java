package unnamed;

public final class PlaybackLoop implements Runnable {
    private SwipeSender sender;

    public PlaybackLoop(SwipeSender swipeSender) {
        this.sender = swipeSender;
    }

    @Override
    public final void run() {
        sender.track.play();
        short[] currentSegment = null;
        // This plays a queued segment if there is one, else idleBuffer, so the track is never left
        // unfed. Blocking writes in streaming mode pace the loop.
        while (sender.playing) {
            // An exception drops only the current segment, and the loop continues until playing is
            // cleared.
            try {
                synchronized (sender.pending) {
                    if (!sender.pending.isEmpty()) {
                        currentSegment = (short[]) sender.pending.remove(0);
                    }
                }

                if (currentSegment == null) {
                    currentSegment = sender.idleBuffer;
                }

                int totalLength = currentSegment.length;

                int offset;
                // This writes whole minBufferSize blocks, then the tail. A segment shorter than
                // one block goes out in a single call.
                for (offset = 0; sender.minBufferSize + offset < totalLength; offset += sender.minBufferSize) {
                    sender.track.write(currentSegment, offset, sender.minBufferSize);
                }

                if (sender.minBufferSize + offset == totalLength) {
                    sender.track.write(currentSegment, offset, sender.minBufferSize);
                } else {
                    sender.track.write(currentSegment, offset, totalLength - offset);
                }

                currentSegment = null;
            } catch (Exception e) {
            }
        }

        try {
            if (sender.track != null) {
                sender.track.stop();
            }
        } catch (Exception e) {
        }

        sender.stopped = true;
    }
}
