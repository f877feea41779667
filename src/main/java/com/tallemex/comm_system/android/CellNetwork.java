/*
 * Tracks the cellular data connection as a five-state machine and mirrors it into the inherited
 * connected flag. The constructor builds a transition table for each state (stopped, disabled,
 * disconnected, connecting and connected). It then starts the model in stopped, registers this
 * object as observer and seeds connected from TelephonyManager's current data state. The inner
 * PhoneStateListener turns data-state callbacks into messages for the machine. onTransition
 * updates connected, registers that listener when leaving stopped and unregisters it on entering
 * stopped.
 */
package com.tallemex.comm_system.android;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tallemex.comm_system.Network;
import com.tallemex.state_machine.Message;
import com.tallemex.state_machine.State;
import com.tallemex.state_machine.StateMachineModel;
import com.tallemex.state_machine.Visitable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CellNetwork extends Network
{

    
    
    /**
     * The context is kept so that TelephonyManager can be fetched each time it is needed.
     */
    private Context myContext;
    /**
     * One listener instance is reused, so the object passed to listen for registering is the same
     * one later passed with LISTEN_NONE.
     */
    private ConnectionChangeReceiver myConnectionChangeReceiver;

    public CellNetwork( Context context )
    {
        myContext = context;
        
        myConnectionChangeReceiver = new ConnectionChangeReceiver();
        
        // Each map takes a message to the next state; a message that is not a key in the current
        // state's map names no transition from that state.
        HashMap<Message, State> stoppedMap = new HashMap<Message, State>();
        HashMap<Message, State> disabledMap = new HashMap<Message, State>();
        HashMap<Message, State> disconnectedMap = new HashMap<Message, State>();
        HashMap<Message, State> connectingMap = new HashMap<Message, State>();
        HashMap<Message, State> connectedMap = new HashMap<Message, State>();
        
        // onTransition compares its source and dest against these same name strings, so a change
        // here has to be matched there.
        State stopped = new State( "NETWORK STOPPED", stoppedMap );
        State disabled = new State( "NETWORK DISABLED", disabledMap );
        State disconnected = new State( "NETWORK DISCONNECTED", disconnectedMap );
        State connecting = new State( "NETWORK CONNECTING", connectingMap );
        State connected = new State( "NETWORK CONNECTED", connectedMap );
        
        /* Populating stopped transition table */
        stoppedMap.put(START, disconnected);
        
        /* Populating disabled transition table */
        disabledMap.put(STOP, stopped);
        // Each non-stopped state moves to stopped on STOP and to every other non-stopped state on
        // that state's message. A message naming the current state is not listed, e.g.
        // CONNECTED_MSG while connected.
        disabledMap.put(DISCONNECTED_MSG, disconnected);
        disabledMap.put(CONNECTING_MSG, connecting);
        disabledMap.put(CONNECTED_MSG, connected);
        
        /* Populating disconnected transition table */
        disconnectedMap.put(STOP, stopped);
        disconnectedMap.put(DISABLED_MSG, disabled);
        disconnectedMap.put(CONNECTING_MSG, connecting);
        disconnectedMap.put(CONNECTED_MSG, connected);
        
        /* Populating connecting transition table */
        connectingMap.put(STOP, stopped);
        connectingMap.put(DISABLED_MSG, disabled);
        connectingMap.put(DISCONNECTED_MSG, disconnected);
        connectingMap.put(CONNECTED_MSG, connected);
        
        /* Populating connected transition table */
        connectedMap.put(STOP, stopped);
        connectedMap.put(DISABLED_MSG, disabled);
        connectedMap.put(DISCONNECTED_MSG, disconnected);
        connectedMap.put(CONNECTING_MSG, connecting);
        
        
        // All five states are handed to the model, and stopped is the initial state.
        List<State> stateList = new ArrayList<State>( 5 );
        stateList.add( stopped );
        stateList.add( disabled );
        stateList.add( disconnected );
        stateList.add( connecting );
        stateList.add( connected );
        
        stateMachine = new StateMachineModel( stopped, stateList );
        // Registering as observer makes onTransition run on each state change, which keeps
        // connected and the listener registration in step.
        stateMachine.addStateObserver(this);
        
        /* Update state */
        TelephonyManager telephonyManager = (TelephonyManager) myContext.getSystemService( Context.TELEPHONY_SERVICE );
        // The machine starts stopped with no listener registered, so connected is seeded here. It
        // is true only for DATA_CONNECTED and false for every other data state.
        this.connected = (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED);
    }

    
    /**
     * Any transition into connected sets connected true; a transition to any other state sets it
     * false. For example, CONNECTING_MSG while connected moves to connecting and clears the flag.
     * A source that matches none of the five names throws IllegalStateException.
     */
    @Override
    public void onTransition( Object source, Message message, Object dest )
    {
        if( source.equals("NETWORK CONNECTED") || source.equals("NETWORK CONNECTING") ||
                source.equals("NETWORK DISABLED") || source.equals("NETWORK DISCONNECTED") ||
                source.equals("NETWORK STOPPED") )
        {
            if( dest.equals("NETWORK CONNECTED") )
            {
                connected = true;
            }
            else
            {
                connected = false;
            }
            
            // The tables never lead from stopped back to stopped, so the else branch only runs
            // when START moves stopped to disconnected.
            if( dest.equals("NETWORK STOPPED") )
            {
                /* Unregister the receiver (stop listening) */
                unRegisterConnectionChangeReceiver();
            }
            else if( source.equals("NETWORK STOPPED") )
            {
                // Registering on leaving stopped means phone-state callbacks, and the messages
                // they enqueue, only arrive while the machine is active.
                registerConnectionChangeReceiver();
            }
            
        }
        else
        {
            throw new IllegalStateException("Received onTransition from an unknown state!\n" + 
                    source.toString()); 
        }
    }

    @Override
    public void onNoTransition( Object source, Message message )
    {
        // NOP
    }

    @Override
    public void defaultVisit( Visitable visitable )
    {
        // NOP
    }
    
    private void registerConnectionChangeReceiver()
    {
        TelephonyManager telephonyManager = (TelephonyManager) myContext.getSystemService( Context.TELEPHONY_SERVICE );
        // The two listen flags are ORed, so one registration delivers both signal-strength and
        // data-connection callbacks.
        telephonyManager.listen( myConnectionChangeReceiver, 
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        
        
    }
    
    private void unRegisterConnectionChangeReceiver()
    {
        TelephonyManager telephonyManager = (TelephonyManager) myContext.getSystemService( Context.TELEPHONY_SERVICE );
        // LISTEN_NONE stops all callbacks for this listener.
        telephonyManager.listen( myConnectionChangeReceiver, PhoneStateListener.LISTEN_NONE );
    }
    
    private class ConnectionChangeReceiver extends PhoneStateListener
    {
        
        @Override
        public void onDataConnectionStateChanged( int state )
        {
            // DATA_SUSPENDED is mapped to DISABLED_MSG, and any data state not listed here
            // enqueues nothing.
            switch( state )
            {
            case TelephonyManager.DATA_CONNECTED:
                enqueueMessageInternal( CONNECTED_MSG );
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                enqueueMessageInternal( DISCONNECTED_MSG );
                break;
            case TelephonyManager.DATA_CONNECTING:
                enqueueMessageInternal( CONNECTING_MSG );
                break;
            case TelephonyManager.DATA_SUSPENDED:
                enqueueMessageInternal( DISABLED_MSG );
                break;
            }            
        }
        
        @Override
        public void onSignalStrengthsChanged( SignalStrength strength )
        {
            TelephonyManager telephonyManager = (TelephonyManager) myContext.getSystemService( Context.TELEPHONY_SERVICE );
            /* Update signal strength if we can, otherwise, set it to unknown */
            List<NeighboringCellInfo> cellInfo = telephonyManager.getNeighboringCellInfo();
            // signalStrength is reset to -1 before the scan, so it stays -1 when the neighbour
            // list is null or has no matching entry.
            signalStrength = -1;
            if (cellInfo != null) {
                for (NeighboringCellInfo info:cellInfo) {
                    // Only neighbours on the current network type count; if several match, the
                    // last one in the list sets the value.
                    if (info.getNetworkType() == telephonyManager.getNetworkType())
                    {
                        signalStrength = processSignalStrength(info.getRssi());    
                    }
                }
            }
        }

        private int processSignalStrength(int rssi)
        {
            // TODO: Make this meaningful; for now the strength is always reported as unknown (-1)
            return -1;
        }
        
    }
    
}
