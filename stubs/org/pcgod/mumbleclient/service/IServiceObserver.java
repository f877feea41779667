// Stand-in for org.pcgod.mumbleclient.service.IServiceObserver of the Mumble Android client (voice
// client, not served by any repository): what MumbleService tells its observers.
package org.pcgod.mumbleclient.service;

import android.os.IInterface;
import android.os.RemoteException;

import org.pcgod.mumbleclient.service.model.Channel;
import org.pcgod.mumbleclient.service.model.Message;
import org.pcgod.mumbleclient.service.model.User;

public interface IServiceObserver extends IInterface {

    void onChannelAdded(Channel channel) throws RemoteException;

    void onChannelRemoved(Channel channel) throws RemoteException;

    void onChannelUpdated(Channel channel) throws RemoteException;

    /**
     * @param state {@link MumbleService#CONNECTION_STATE_DISCONNECTED} (0) or
     *            {@link MumbleService#CONNECTION_STATE_CONNECTED} (3)
     */
    void onConnectionStateChanged(int state) throws RemoteException;

    void onCurrentChannelChanged() throws RemoteException;

    void onCurrentUserUpdated() throws RemoteException;

    void onMessageReceived(Message msg) throws RemoteException;

    void onMessageSent(Message msg) throws RemoteException;

    void onUserAdded(User user) throws RemoteException;

    void onUserRemoved(User user) throws RemoteException;

    void onUserUpdated(User user) throws RemoteException;
}
