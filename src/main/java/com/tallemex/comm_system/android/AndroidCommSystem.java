/*
 * Queues outgoing HTTP send parcels and sends them one at a time from a background loop. sendHttp
 * offers parcels onto a concurrent queue, and the anonymous ManageableRunnable drains it. The
 * constructor submits that runnable to myExecutorService and then starts it. For each parcel the
 * loop builds an HttpSender for the parcel's URL, marks itself waiting and attaches a listener
 * that clears the wait on success or error. While paused or waiting the loop sleeps 1000 ms, with
 * an empty queue it sleeps 100 ms, and stop ends the loop.
 */
package com.tallemex.comm_system.android;

import com.tallemex.comm_system.CommSystem;
import com.tallemex.comm_system.DataParcel;
import com.tallemex.comm_system.ErrorParcel;
import com.tallemex.comm_system.SendParcel;
import com.tallemex.comm_system.SendResultListener;
import com.tallemex.state_machine.ManageableRunnable;

import java.net.MalformedURLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AndroidCommSystem extends CommSystem
{
    
    private ManageableRunnable sendThread = new ManageableRunnable()
    {
        // The three flags are volatile because start, pause, stop and the listener callbacks run
        // on other threads, while the loop reads them.
        private volatile boolean dying = false;
        private volatile boolean running = false;
        private volatile boolean waiting = false;
        
        // This is the only code that clears waiting, so a parcel whose send never reports back
        // would hold up every later parcel.
        private SendResultListener mySendResultListener = new SendResultListener()
        {

            @Override
            public void onSendSuccess(DataParcel data, byte[] responseData)
            {
                waiting = false;
            }

            @Override
            public void onSendError(ErrorParcel error, byte[] responseData)
            {
                waiting = false;
            }
            
        };

        @Override
        public void run()
        {
            while(!dying)
            {
                if (running && !waiting) /*Running, not waiting)*/
                {
                    /* Have some events to send */
                    if(!sendQueue.isEmpty())
                    {
                        /* Send */
                        SendParcel toSend = sendQueue.poll();
                        try
                        {
                            // The HttpSender is built before waiting is set, so a malformed URL
                            // throws before the loop blocks itself and the loop goes on to the
                            // next parcel.
                            HttpSender sender = new HttpSender( toSend.sendData.URL );
                            // waiting is set before the listener is attached and the send begins,
                            // so a fast callback that clears it cannot be overwritten afterwards.
                            waiting = true;
                            toSend.listeners.add(mySendResultListener);
                            sender.doSend(toSend);
                        }
                        catch (MalformedURLException e)
                        {
                            // The error is reported with code -6 through SendParcel.error; no
                            // result listener was attached, so waiting is untouched.
                            SendParcel.error(toSend, -6, "MalformedUrlException");
                        } 
                        
                    }
                    else
                    {
                        /* No events to send. Go to sleep */
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            /* Thread woken from sleep */
                            continue;
                        }
                    }
                }
                else /* Not running, or waiting for the other listener */
                {
                    /* Sleep */
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        /* Thread woken from sleep */
                        continue;
                    }
                }
            }
        }

        @Override
        public void start()
        {
            running = true;
        }

        @Override
        public void pause()
        {
            running = false;
        }

        @Override
        public void stop()
        {
            dying = true;
        }

        // Reports true only after start and before stop; pause makes it false again.
        @Override
        public boolean isRunning()
        {
            return running && !dying;
        }


        
    };
    
    /**
     * The queue is lock-free, so callers on any thread can offer parcels while the send thread
     * polls them in FIFO order.
     */
    private ConcurrentLinkedQueue<SendParcel> sendQueue = new ConcurrentLinkedQueue<SendParcel>();
    

    /**
     * Only an HttpSendParcel is accepted here, so every queued parcel carries its own HTTP method
     * index.
     */
    public void sendHttp(HttpSendParcel toSend)
    {
        sendQueue.offer(toSend);        
    }


    public AndroidCommSystem()
    {
        // The runnable is submitted before start is called; until then running is false and the
        // loop only sleeps in 1000 ms steps.
        myExecutorService.submit(sendThread);
        sendThread.start();
    }
}
