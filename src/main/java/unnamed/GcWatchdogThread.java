package unnamed;

import android.os.Build;

import com.fenrino.SwipeHandler;

public final class GcWatchdogThread extends Thread {
    private Monitored owner;

    public GcWatchdogThread(SwipeHandler handler, Monitored monitored) {
        owner = monitored;
    }

    @Override
    public final void run() {
        // This runs only below API level 14. It forces a collection every 5 s until the owner's
        // running flag clears or the sleep is interrupted.
        if (Build.VERSION.SDK_INT < 14) {
            while (owner != null && owner.running) {
                try {
                    Thread.sleep(5000L);
                    System.gc();
                } catch (Exception e) {
                    return;
                }
            }
        }
    }
}
