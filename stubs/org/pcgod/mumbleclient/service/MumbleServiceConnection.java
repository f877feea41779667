// Stand-in for org.pcgod.mumbleclient.service.MumbleServiceConnection of the Mumble Android client
// (voice client, not served by any repository): binds to MumbleService and hands it out.
package org.pcgod.mumbleclient.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MumbleServiceConnection implements ServiceConnection {

    private final Context context;
    private volatile MumbleService service;
    private boolean bound;

    public MumbleServiceConnection(Context context) {
        this.context = context;
    }

    /**
     * Binds to MumbleService (creating it when needed). The service is known once Android has
     * called back onServiceConnected.
     */
    public void bind() {
        bound = context.bindService(new Intent(context, MumbleService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void release() {
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
        service = null;
    }

    /**
     * The bound service, or null while not (yet) bound.
     */
    public MumbleService getService() {
        return service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof MumbleService.LocalBinder) {
            service = ((MumbleService.LocalBinder) binder).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
