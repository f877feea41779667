package com.tallemex.tranair.client;

import com.tallemex.comm_system.Network;
import com.tallemex.comm_system.android.AndroidCommSystem;
import com.tallemex.comm_system.android.CellNetwork;
import com.tallemex.comm_system.android.WiFiNetwork;
import com.tallemex.tranair.android.TranAirApplication;

/**
 * An implementation of <code>CommSystem</code> that is designed to be used with TranAir client devices.
 */
public class TACommSystem extends AndroidCommSystem
{
  private static TACommSystem instance;

  /**
   * Creates the single instance on first use. app is required only on the first call; later calls
   * ignore it, even when it is null.
   */
  public static TACommSystem getInstance(TranAirApplication app)
  {
    if (instance == null)
    {
      if (app == null)
      {
        throw new NullPointerException();
      }
      instance = new TACommSystem(app);
    }
    return instance;
  }

  /**
   * Lets callers check for the instance without needing an application to create one.
   */
  public static boolean isInitialized()
  {
    return (instance != null);
  }

  /**
   * Sets up the cell network first, then WiFi. Each one is started, submitted to the executor,
   * sent START and then registered with the base class.
   */
  private TACommSystem(TranAirApplication app)
  {
    // create a new cell network instance, start it and submit it to the executor
    CellNetwork TACellNetwork = new CellNetwork(app);
    TACellNetwork.start();
    myExecutorService.submit(TACellNetwork);
    // enqueue request to start the network
    TACellNetwork.enqueueMessage(Network.START);
    // send network to base class to maintain
    addNetwork(TACellNetwork);

    // create a new wifi network instance, start it and submit it to the executor
    WiFiNetwork TAWiFiNetwork = new WiFiNetwork(app);
    TAWiFiNetwork.start();
    myExecutorService.submit(TAWiFiNetwork);
    // enqueue request to start the network
    TAWiFiNetwork.enqueueMessage(Network.START);
    // send network to base class to maintain
    addNetwork(TAWiFiNetwork);
  }
}
