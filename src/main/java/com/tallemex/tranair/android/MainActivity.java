/*
 * Runs the startup sequence. It makes sure a valid unit ID is stored, posts an XML report of app
 * settings and device state to a config endpoint, and applies the returned config XML to the
 * stored settings. If the reply names a different app version, it offers to download that package
 * and hand it to the system installer. Otherwise, or after the update is declined or fails, it
 * downloads the zone polygons. Each continuing branch ends in postConfigInitialization, which
 * migrates old Bluetooth settings, initializes the application and its network, and starts the
 * next activity. The steps are chained through dialog callbacks and async task completions on the
 * UI thread, so user answers and network replies set their order, and exitApp ends the process on
 * fatal paths.
 */
package com.tallemex.tranair.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.GpsSatellite;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.tallemex.comm_system.DataParcel;
import com.tallemex.comm_system.ErrorParcel;
import com.tallemex.comm_system.SendParcel;
import com.tallemex.comm_system.SendResultListener;
import com.tallemex.comm_system.android.HttpSender;
import com.tallemex.tranair.GpsException;
import com.tallemex.tranair.TranAirSettings;
import com.tallemex.tranair.client.TACommSystem;
import com.tallemex.tranair.device.hal.SupportedDevices;
import com.tallemex.tranair.zones.CompanyTag;
import com.tallemex.tranair.zones.GeoPoint;
import com.tallemex.tranair.zones.GeoPoly;
import com.tallemex.tranair.zones.PointTag;
import com.tallemex.tranair.zones.Zone;
import com.tallemex.tranair.zones.ZoneTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends Activity {
  private static final String TAG = MainActivity.class.getSimpleName();
  /**
   * Passed through TranAirSettings.getEndpoint both as the report's destination and as the key of
   * its HTTP sender, so both uses see the same mapped address.
   */
  private static final String CONFIG_URL = "https://config.example/TA/endpoint.php";
  /**
   * Request code that lets onActivityResult tell a return from the package installer apart from a
   * return of the next activity, which is started with code 0.
   */
  private static final int REQUEST_INSTALL_APK = 13013;
  /**
   * Assigned in onCreate only on a fresh launch; every later step of the startup chain uses it
   * without a null check.
   */
  private TACommSystem commSystem;
  /**
   * Holds the current_version text from the last parsed config reply; an empty value means no
   * version was offered, and the update prompt is skipped.
   */
  private String currentVersion = "";

  /**
   * MAIN with LAUNCHER matches the launcher's intent, so an intent built here brings the app
   * forward as a launch would.
   */
  static Intent launcherIntent(Context context) {
    return new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A non-null bundle means the system is recreating this activity. The startup chain is not
    // resumed then; the process is ended instead.
    if (savedInstanceState == null) {
      setContentView(R.layout.activity_splash);
      commSystem = TACommSystem.getInstance((TranAirApplication)getApplication());
      checkUnitId();
    } else {
    	exitApp();
    }
  }
  
  /**
   * Sends the report at once if the stored unit ID validates. Otherwise it shows a non-cancelable
   * dialog that asks for one. The dialog's OK button stays disabled until the uppercased text
   * validates; on OK it stores the uppercased value and then sends the report.
   */
  private void checkUnitId() {
    final String unitId = TranAirSettings.getUnitId();
    if (TranAirSettings.isValidUnitId(unitId)) {
      sendReport();
    } else {
      final EditText input = new EditText(this);
      input.setText(unitId);
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS 
    		  | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
      final AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("Configuration Error")
      .setMessage("Please enter a valid Unit ID.")
      .setView(input)
      .setCancelable(false)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String newId = input.getText() != null ? input.getText().toString() : "";
          // Uppercased with Locale.US so the stored value is exactly the form the text watcher
          // validated, whatever the device locale (a Turkish locale, for instance, maps "i" to a
          // dotted capital).
          newId = newId.toUpperCase(Locale.US);
          TranAirSettings.setUnitId(newId);
          sendReport();
        }
      })
      .show();
      // setCancelable(false) keeps Back from dismissing the dialog, so this listener is the only
      // way out without a valid ID: Back closes the dialog and ends the app.
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            exitApp();
            return true;
          }
          return false;
        }
      });
      // Read after show(), because the dialog's buttons are created when it is shown. OK stays
      // disabled until the watcher below sees a valid ID.
      final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      if(button != null) {
        button.setEnabled(false);
      }
      input.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        	// Validates the same uppercased form that the OK handler stores, so an ID typed in
        	// lower case still enables the button.
        	button.setEnabled(TranAirSettings.isValidUnitId(s.toString().toUpperCase(Locale.US)));
        }
      });
    }
    
  }

  /**
   * Finishes this activity and then kills the app's own process, so none of its activities or
   * background work outlive the call.
   */
  private void exitApp() {
	  Log.d("EXIT", "MainActivity#exitApp()");
	  
	  finish();
	  android.os.Process.killProcess(android.os.Process.myPid());
	  
  }
  
  /**
   * Builds the report XML and queues it to the config endpoint through the shared comm system. The
   * listener's callbacks switch to the UI thread because each one may show a dialog. On success
   * the reply is parsed and applied, and then either an update is offered or the zones are
   * downloaded. On error the previous settings are used, except that the app exits when the stored
   * host address is empty.
   */
  private void sendReport() {
    final String reportXml = buildReportXml();
    final SendParcel report = new SendParcel();
    // The request body is the report encoded with the platform default charset, sent to the mapped
    // config endpoint.
    report.sendData = new DataParcel(reportXml.getBytes(), TranAirSettings.getEndpoint(CONFIG_URL));
    report.listeners.add(new SendResultListener() {
      @Override
      public void onSendSuccess(DataParcel data, final byte[] responseData) {
        runOnUiThread(new Runnable() {
          public void run() {
            if (responseData == null) {
              Log.w(TAG, "null response data passed to response listener");
            } else {
              String xml = new String(responseData);
              Log.d("Config XML", xml);
              final Document doc;
              try {
                 // A parse failure leaves the stored settings as they were. parseConfigXml is
                 // skipped by the return, and zones are downloaded once the warning is
                 // acknowledged.
                 doc = XmlUtils.parseXmlString(xml);
              } catch (Exception e) {
                Log.e(TAG, "error parsing config xml", e);
                new AlertDialog.Builder(MainActivity.this)
                  .setTitle("Warning")
                  .setMessage("Error parsing config XML. Using previous settings.")
                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	downloadZonesXml();
                    }
                  })
                  .show();
                return;
              }
              
              // Must run before the version check below, because it is what sets currentVersion
              // from the reply.
              parseConfigXml(doc);
		      // The prompt appears only when the server names a version that differs from the
		      // installed version name. For example, server "2.1" with installed "2.0" prompts,
		      // while an equal string or an empty tag goes straight to zones.
		      if (currentVersion.length() > 0 && !currentVersion.equals(((TranAirApplication) getApplication()).getVersionName())) {
		        try {
		          // The server's version string is embedded in the package file name, and
		          // DownloadFileAsync later reuses that last path segment as the local file name.
		          final String downloadUrl = TranAirSettings.getEndpoint("https://updates.example/tranair/repository/tranair." + currentVersion +".apk");
		          new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Version Update")
                    .setMessage("Your fleet update server offers\na different version of TranAir.\nDo you want to update now?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                       try {
                         // The URL constructor inside DownloadFileAsync throws
                         // MalformedURLException; the user is then offered to continue or exit.
                         new DownloadFileAsync(downloadUrl).execute();
                       } catch (MalformedURLException e) {
                    	 //this shouldn't happen
                         Log.e(TAG, "this shouldn't happen", e);
                         showUpdateFailedDialog();
                       }
                      }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
              	        downloadZonesXml();
                      }
                    })
                    .setCancelable(false)
                    .show();
		        } catch (WindowManager.BadTokenException e) {
		          //the activity window was destroyed -- this shouldn't happen
		        }
			  } else {
			    downloadZonesXml();
			  }
            }
          }
        });
      }
      @Override
      public void onSendError(final ErrorParcel error, final byte[] responseData) {
        runOnUiThread(new Runnable() {
          public void run() {
            Log.e(TAG, "error getting config: " + error.errorString);
            if (responseData != null) {
              Log.e(TAG, new String(responseData));
            }
            // The exit path is taken only when getHostIp returns a non-null empty string. Any
            // other value, null included, takes the warning path and continues to the zones
            // download.
            if (TranAirSettings.getHostIp() != null
                && TranAirSettings.getHostIp().isEmpty()) {
              new AlertDialog.Builder(MainActivity.this)
                .setTitle("Error")
                .setMessage("Could not retrieve config, and no previous\nconfig exists.  TranAir will exit.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                	  exitApp();
                  }
                })
                .show();
            } else {
              final String msg = "Could not retrieve config. Using previous settings.";
              Log.w(TAG, msg);
              try {
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Warning")
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                    	  downloadZonesXml();
                      }
                    })
                    .show();
              } catch (WindowManager.BadTokenException e) {
                Log.w("derp", "yet another bad token exception", e);
              }
            }
          }
        });
      }
    });
    //make sure we have a sender with this id
    if (commSystem.getSender(TranAirSettings.getEndpoint(CONFIG_URL)) == null) {
      // The sender is created for the same mapped endpoint string that the parcel names as its
      // destination. It is started before it is added to the comm system.
      final HttpSender sender;
      try {
        sender = new HttpSender(TranAirSettings.getEndpoint(CONFIG_URL));
      } catch (MalformedURLException e) {
        Log.e(TAG, "this shouldn't happen", e);
        return;
      }
      sender.start();
      commSystem.addSender(sender);
    }
    commSystem.send(report);
  }
  
  /**
   * Serializes a TA-Reporting document with two sections. tranair-info mirrors the stored
   * settings, most of which parseConfigXml can overwrite. device-info is a snapshot of OS,
   * telephony, radio, debugging, GPS and navigation state. Any serializer exception is logged, and
   * the method returns null instead of a document.
   */
  private String buildReportXml() {
    final XmlSerializer serializer = Xml.newSerializer();
    final StringWriter writer = new StringWriter();
    final TelephonyManager telephonyManager = 
        (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    
    try {
      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", true);
      
      // open root tag
      serializer.startTag("", "TA-Reporting");
      
      //tranair-info tag
      serializer.startTag("", "tranair-info");
      serializer.startTag("", "unit-id");
      serializer.text(TranAirSettings.getUnitId());
      serializer.endTag("", "unit-id");
      serializer.startTag("", "TA-version");
      serializer.text(((TranAirApplication)getApplication()).getVersionName());
      serializer.endTag("", "TA-version");
      serializer.startTag("", "Default-terminal");
      serializer.text(TranAirSettings.getMagTekSerial());
      serializer.endTag("", "Default-terminal");
      serializer.startTag("", "HostIP-URL");
      serializer.text(TranAirSettings.getHostIp());
      serializer.endTag("", "HostIP-URL");
      serializer.startTag("", "Terminal");
      serializer.text(Boolean.toString(TranAirSettings.isTerminalEnabled()));
      serializer.endTag("", "Terminal");
      serializer.startTag("", "Odometer-Prompt");
      serializer.text(Boolean.toString(TranAirSettings.isOdometerEnabled()));
      serializer.endTag("", "Odometer-Prompt");
      serializer.startTag("", "PTT");
      serializer.startTag("", "enabled");
      serializer.text(Boolean.toString(TranAirSettings.isPttEnabled()));
      serializer.endTag("", "enabled");
      // The stored PTT address has the form "server:port", the same form parseConfigXml writes.
      // "host:1234" splits into server "host" and port "1234"; a value without a colon yields an
      // empty port element.
      String[] pttSplit = TranAirSettings.getPttAddress().split(":");
      serializer.startTag("", "PTT-server");
      serializer.text(pttSplit[0]);
      serializer.endTag("", "PTT-server");
      serializer.startTag("", "PTT-port");
      serializer.text(pttSplit.length > 1 ? pttSplit[1] : "");
      serializer.endTag("", "PTT-port");
      serializer.startTag("", "PTT-user");
      // The PTT user reported is the unit ID itself, not a separate setting.
      serializer.text(TranAirSettings.getUnitId());
      serializer.endTag("", "PTT-user");
      serializer.endTag("", "PTT");
      serializer.startTag("", "Mileage-Prompt");
      serializer.text(Boolean.toString(TranAirSettings.isMileageEnabled()));
      serializer.endTag("", "Mileage-Prompt");
      serializer.startTag("", "Print-Address");
      serializer.text(Boolean.toString(TranAirSettings.isPrintAddressEnabled()));
      serializer.endTag("", "Print-Address");
      serializer.startTag("", "Edit-Payment");
      serializer.text(Boolean.toString(TranAirSettings.isEditPaymentEnabled()));
      serializer.endTag("", "Edit-Payment");
      serializer.startTag("", "Meter-Type");
      serializer.text(TranAirSettings.getLegacyMeterType());
      serializer.endTag("", "Meter-Type");
      serializer.endTag("", "tranair-info");
      
      //device-info tag
      serializer.startTag("", "device-info");
      serializer.startTag("", "Android-version");
      String androidVersion = Build.VERSION.RELEASE;
      serializer.text(androidVersion);
      serializer.endTag("", "Android-version");
      serializer.startTag("", "carrier");
      serializer.text(telephonyManager.getNetworkOperatorName() != null 
          ? telephonyManager.getNetworkOperatorName() : "");
      serializer.endTag("", "carrier");
      serializer.startTag("", "device-id");
      serializer.text(telephonyManager.getDeviceId() != null
          ? telephonyManager.getDeviceId() : "");
      serializer.endTag("", "device-id");
      serializer.startTag("", "device-type");
      String type = Build.MODEL + " (" + Build.DEVICE + ")" + " - API v" + Build.VERSION.SDK_INT;
      serializer.text(type);
      serializer.endTag("", "device-type");
      // Written as an empty element; no value is gathered for it.
      serializer.startTag("", "data-signal-strength");
      serializer.endTag("", "data-signal-strength");
      serializer.startTag("", "wifi-status");
      WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
      serializer.text(Boolean.toString(wifi.isWifiEnabled()));
      serializer.endTag("", "wifi-status");
      serializer.startTag("", "BT-enabled");
      BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if(mBluetoothAdapter == null) {
      	serializer.text("NO ADAPTER");
      } else {
      	serializer.text(Boolean.toString(mBluetoothAdapter.isEnabled()));
      }
      serializer.endTag("", "BT-enabled");
      serializer.startTag("", "USB-debugging");
      // ADB_ENABLED is read with a default of 0, so a missing setting is reported as false; only
      // the value 1 reports true.
      int adb = Settings.Secure.getInt(getContentResolver(), 
          Settings.Secure.ADB_ENABLED, 0);
      serializer.text(Boolean.toString(adb == 1));
      serializer.endTag("", "USB-debugging");
      serializer.startTag("", "GPS-enabled");
      LocationManager lmanager = (LocationManager)getSystemService(LOCATION_SERVICE);
      serializer.text(Boolean.toString(lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
      serializer.endTag("", "GPS-enabled");
      serializer.startTag("", "GPS-signal-strength");
      LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      // Averages the signal-to-noise ratio over the satellites in the latest GPS status. tmp ==
      // tmp is false only for NaN, so NaN readings are neither summed nor counted. SNRs 20, NaN
      // and 30 give sum 50, num 2 and the text "25.0x2".
      int num = 0;
      float snr = 0f;
      for(GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites()){
    	 float tmp = satellite.getSnr();
    	 if(tmp == tmp) {
    		 snr += tmp;
    		 ++num;
    	 }
      }
      // with no satellites this is 0/0, i.e. NaN
      snr = snr / (float)num;
      // The text is the average, then "x", then the count. When nothing was counted the average is
      // NaN, and "No Satellites!x0" is written instead.
      serializer.text(((snr == snr ? Float.toString(snr) : "No Satellites!") +"x"+ Integer.toString(num)));
      serializer.endTag("", "GPS-signal-strength");
      serializer.startTag("", "firmware-version");
      // The literal text "null" is reported when the software version is unavailable, unlike the
      // other telephony fields, which fall back to "".
      serializer.text(telephonyManager.getDeviceSoftwareVersion() != null 
          ? telephonyManager.getDeviceSoftwareVersion() : "null"); // yes, null must be printed
      serializer.endTag("", "firmware-version");
      serializer.startTag("", "phone-number");
      
      String num_str = telephonyManager.getLine1Number();
      if(num_str == null) {
    	  num_str = "";
      }
      
      serializer.text(num_str);
      serializer.endTag("", "phone-number");
      serializer.startTag("", "default-navigator");
      // Asks which installed activity handles a navigation URI, using a fixed sample destination.
      // The package of the first match is reported, or "NONE" when the query returns nothing.
      Intent i = new Intent(Intent.ACTION_VIEW, 
                            Uri.parse("google.navigation:q=Tucson+AZ"));
      
      if(getPackageManager() != null) {
          List<ResolveInfo> navList = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
          if(navList == null) {
          	serializer.text("NONE");
          } else if(navList.size() == 0) {
          	serializer.text("NONE");
          } else {
          	serializer.text(navList.get(0).activityInfo.applicationInfo.packageName);
          }
      } else {
      	// With no PackageManager, the default-navigator element is left empty and the report
      	// continues.
      	Log.wtf(TAG, "getPackageManager() returned null!", new RuntimeException());
      }
      
      serializer.endTag("", "default-navigator");
      
      
      serializer.endTag("", "device-info");
      
      // close root tag
      serializer.endTag("", "TA-Reporting");
      
      serializer.endDocument();
    } catch (IllegalArgumentException e) {
      Log.wtf(TAG, e);
      return null;
    } catch (IllegalStateException e) {
      Log.wtf(TAG, e);
      return null;
    } catch (IOException e) {
      Log.wtf(TAG, e);
      return null;
    }
    
    final String s = writer.toString();
    Log.d("Report XML", s);
    return s;
  }
  
  /**
   * Unmarshals the zones XML into a CompanyTag with the Simple XML Persister. It builds one Zone
   * for each ZoneTag that has at least three points, since fewer cannot enclose an area. A bad
   * value inside one zone skips only that zone. A failure to read the document returns an empty
   * list, because reading happens before any zone is added. Never returns null.
   */
  private static List<Zone> parseZonesXml(String xml) {
    final List<Zone> zones = new LinkedList<Zone>();
    final Persister unmarshaller = new Persister();
    try {
      Log.d("ZONES", "unmarshalling zones xml");
      final CompanyTag companyTag = unmarshaller.read(CompanyTag.class, xml);
      Log.d("ZONES", "unmarshalling complete");
      for (ZoneTag z : companyTag.getZones()) {
        List<PointTag> points = z.getPoints();
        //sanity check
        if (points.size() < 3) {
          if (points.size() > 0) {
            Log.w("ZONES", "zone " + points.get(0).getZoneId() + " has < 3 points");
          } else {
            Log.w("ZONES", "zone has 0 points");
          }
          continue; //just skip the zone
        }
        try {
          final List<GeoPoint> geoPoints = new ArrayList<GeoPoint>(points.size());
          for (PointTag p : points) {
            geoPoints.add(new GeoPoint(p.getLatitude(), p.getLongitude()));
          }
          final GeoPoly poly = new GeoPoly(geoPoints);
          // The zone's ID is taken from its first point, and the third argument is the negation of
          // the tag's overlay flag.
          zones.add(new Zone(points.get(0).getZoneId(), poly, !z.isOverlay()));
        } catch (RuntimeException e) {
          Log.w("ZONES", "invalid value in zones xml", e);
        }
      }
    } catch (Exception e) {
      Log.w("ZONES", "error unmarsalling zones xml", e);
    }
    return zones;
  }
  
  /**
   * Reads each setting with an XPath text() query and writes it to TranAirSettings. A missing
   * element evaluates to "", so plain string settings are overwritten with "", and
   * Boolean.parseBoolean turns a missing value, or any value other than a case-insensitive "true",
   * into false. Only a few keys keep their stored value when absent, as noted below. An XPath
   * error stops at the failing query: earlier settings stay written and later ones unchanged.
   */
  private void parseConfigXml(Document doc) {
    final XPathFactory xpf = XPathFactory.newInstance();
    final XPath xp = xpf.newXPath();
    
    try {
      String value = xp.evaluate("/TA_config_response/address/name/text()", doc);
      TranAirSettings.setFleetName(value);
      value = xp.evaluate("/TA_config_response/address/line1/text()", doc);
      TranAirSettings.setFleetAddress1(value);
      value = xp.evaluate("/TA_config_response/address/line2/text()", doc);
      TranAirSettings.setFleetAddress2(value);
      value = xp.evaluate("/TA_config_response/address/line3/text()", doc);
      TranAirSettings.setFleetAddress3(value);
      value = xp.evaluate("/TA_config_response/address/phone/text()", doc);
      TranAirSettings.setFleetPhone(value);
      value = xp.evaluate("/TA_config_response/fleet_receipt_email/text()", doc);
      TranAirSettings.setFleetReceiptAddress(value);
      value = xp.evaluate("/TA_config_response/dispatch_URL/text()", doc);
      // The value is stored only if java.net.URL accepts it. An empty or malformed dispatch URL
      // keeps the previous host address. The URL object itself is discarded; it serves only as the
      // check.
      try {
        new URL(value);
        TranAirSettings.setHostIp(value);
      } catch (MalformedURLException e) {
        Log.w(TAG, "Dispatch URL was malformed; keeping previous value of \"" + TranAirSettings.getHostIp() + "\"");
      }
      value = xp.evaluate("/TA_config_response/NT_enabled/text()", doc);
      TranAirSettings.setNexTaxiEnabled(Boolean.parseBoolean(value));
      value = xp.evaluate("/TA_config_response/metric/text()", doc);
      TranAirSettings.setMetricEnabled(Boolean.parseBoolean(value));
      value = xp.evaluate("/TA_config_response/current_version/text()", doc);
      // Kept in a field rather than in settings; sendReport compares it with the installed version
      // after this method returns.
      currentVersion = value;
      value = xp.evaluate("/TA_config_response/odometer/text()", doc);
      TranAirSettings.setOdometerEnabled(Boolean.parseBoolean(value));
      value = xp.evaluate("/TA_config_response/mileage/text()", doc);
      TranAirSettings.setMileageEnabled(Boolean.parseBoolean(value));
      value = xp.evaluate("/TA_config_response/addresses/text()", doc);
      TranAirSettings.setPrintAddressEnabled(Boolean.parseBoolean(value));
      value = xp.evaluate("/TA_config_response/edit_payment/text()", doc);
      TranAirSettings.setEditPaymentEnabled(Boolean.parseBoolean(value));
      value = xp.evaluate("/TA_config_response/tbt_enable/text()", doc);
      // These three flags are written only when their element is present, so a reply without them
      // leaves the stored choice in place.
      if (!value.isEmpty()) {
    	  TranAirSettings.setTbtEnabled(Boolean.parseBoolean(value));
      }
      value = xp.evaluate("/TA_config_response/flag-destination/text()", doc);
      if (!value.isEmpty()) {
    	  TranAirSettings.setFlagDestEnabled(Boolean.parseBoolean(value));
      }
      value = xp.evaluate("/TA_config_response/ping-on-hired/text()", doc);
      if (!value.isEmpty()) {
    	  TranAirSettings.setPingOnHiredEnabled(Boolean.parseBoolean(value));
      }

     String terminal_type = xp.evaluate("/TA_config_response/bluetooth/terminal/text()", doc);
     String meter_type = xp.evaluate("/TA_config_response/bluetooth/meter_type/text()", doc);
     String printer_type = xp.evaluate("/TA_config_response/bluetooth/printer_type/text()", doc);
     String audio_jack = xp.evaluate("/TA_config_response/bluetooth/swipe_type/text()", doc);
     // swipe_type selects an audio-port card reader. A value beginning, case-insensitively, with
     // one of two prefixes sets the swipe config, and an optional ":baud" suffix sets the baud
     // rate, so a suffix ":19200" stores 19200. Without a suffix the baud is 4800 on one device
     // model and 9600 otherwise. An unparsable suffix leaves the stored baud as it was. Any other
     // value changes nothing.
     if (audio_jack.length() > 0) {
   	  		if(audio_jack.toLowerCase(Locale.US).startsWith("unipay")) {
   	  			Log.d("HAL", "setting audio jack swipe type to UNIPAY");
   	  			TranAirSettings.setSwipeConfig("IDTech UniPay&Audio_Port");
   	  			int idx = audio_jack.indexOf(':');
   	  			if(idx != -1) {
   	  		 		try {
   	  					TranAirSettings.setIdTechBaud(Integer.valueOf(audio_jack.substring(idx + 1)));
   	  				} catch (NumberFormatException ex) {
   	  					Log.w(TAG, "invalid baud rate: " + audio_jack.substring(idx + 1));
   	  				}
   	  			} else {
   	  		    if(android.os.Build.MODEL.equals("SM-T217S")) {
   	  		      TranAirSettings.setIdTechBaud(4800);
   	  		    } else {
   	  		      TranAirSettings.setIdTechBaud(9600);
   	  		    }
   	  		  }
   	    } else if(audio_jack.toLowerCase(Locale.US).startsWith("shuttle")) {
   	        Log.d("HAL", "setting audio jack swipe type to SHUTTLE");
   	        TranAirSettings.setSwipeConfig("IDTech Shuttle&Audio_Port");
   	        int idx = audio_jack.indexOf(':');
   	        if(idx != -1) {
   	          try {
   	            int baud = Integer.valueOf(audio_jack.substring(idx+1));
   	            TranAirSettings.setIdTechBaud(baud);
   	          } catch (NumberFormatException ex) {
   	            Log.w(TAG, "invalid baud rate: " + audio_jack.substring(idx+1));
   	          }
   	        } else {
   		      if(android.os.Build.MODEL.equals("SM-T217S")) {
   		    	  TranAirSettings.setIdTechBaud(4800);
   		      } else {
   		    	  TranAirSettings.setIdTechBaud(9600);
   		      }
   	        }
   	    } 
      }
      String creditCardProcessor = xp.evaluate("/TA_config_response/CC_config/processor/text()", doc);
      String creditCardUser = xp.evaluate("/TA_config_response/CC_config/username/text()", doc);
      String creditCardPassword = xp.evaluate("/TA_config_response/CC_config/password/text()", doc);
      String creditCardAPIToken = xp.evaluate("/TA_config_response/CC_config/authcode/text()", doc);
      // Each recognized processor needs a non-empty user and password, and one of them also needs
      // an auth code. Only then are the credentials stored and card processing switched on. In
      // every other case the flag is switched off and the previously stored credentials stay
      // untouched.
      if (creditCardProcessor.equalsIgnoreCase("suregate")
          || creditCardProcessor.equalsIgnoreCase("redfin")) {
        if (creditCardUser.length() > 0 && creditCardPassword.length() > 0) {
          TranAirSettings.setPaymentProcessor(creditCardProcessor);
          TranAirSettings.setPaymentUser(creditCardUser);
          TranAirSettings.setPaymentPassword(creditCardPassword);
          // A static flag that is reassigned on every successful parse, according to the rules
          // above.
          TranAirActionParams.creditCardProcessing = true;
        } else {
          TranAirActionParams.creditCardProcessing = false;
        }
      } else if (creditCardProcessor.equalsIgnoreCase("roampay")) {
	      if (creditCardUser.length() > 0 && creditCardPassword.length() > 0 && creditCardAPIToken.length() > 0) {
	          TranAirSettings.setPaymentProcessor(creditCardProcessor);
	          TranAirSettings.setPaymentUser(creditCardUser);
	          TranAirSettings.setPaymentPassword(creditCardPassword);
	          TranAirSettings.setPaymentApiToken(creditCardAPIToken);
	          TranAirActionParams.creditCardProcessing = true;
	        } else {
	          TranAirActionParams.creditCardProcessing = false;
	        }
	      } else if (creditCardProcessor.equalsIgnoreCase("elvero")) {
		      if (creditCardUser.length() > 0 && creditCardPassword.length() > 0) {
				  TranAirSettings.setPaymentProcessor(creditCardProcessor);
				  TranAirSettings.setPaymentUser(creditCardUser);
				  TranAirSettings.setPaymentPassword(creditCardPassword);
				  TranAirActionParams.creditCardProcessing = true;
		      } else {
				  TranAirActionParams.creditCardProcessing = false;
		      }
	      } else {
	        TranAirActionParams.creditCardProcessing = false;
      }
      value = xp.evaluate("/TA_config_response/CC_config/fee/text()", doc);
      // The surcharge is overwritten only by a non-empty value; a missing fee keeps the stored
      // one.
      if (value.length() > 0) {
        TranAirSettings.setCreditSurcharge(value);
      }

      // PTT server and port
      String ptt_server = xp.evaluate("/TA_config_response/PTT/server/text()", doc);
      // PTT is enabled only when a server is given. A missing port falls back to a fixed default,
      // and the pair is stored as "server:port", the form buildReportXml splits on the colon.
      if(ptt_server.length() > 0) {
    	  String ptt_port = xp.evaluate("/TA_config_response/PTT/port/text()", doc);
    	  if(ptt_port.length() == 0){
    		  ptt_port = "64738";
    	  }
    	  TranAirSettings.setPttAddress(ptt_server + ":" + ptt_port);
    	  TranAirSettings.setPttEnabled(true);
      } else {
    	  TranAirSettings.setPttEnabled(false);
      }
      
      // wifi SSID
      String wifi_ssid = xp.evaluate("/TA_config_response/wifi/SSID/text()", doc);
      TranAirApplication app = (TranAirApplication) getApplication();
      // Wi-Fi is turned on when the application is in testing mode or when the reply names an
      // SSID.
      TranAirSettings.setWifiEnabled(app.isTestingMode() || wifi_ssid.length() > 0);
      String wifi_pw = xp.evaluate("/TA_config_response/wifi/key/text()", doc);
      
      // allow unmetered trips
      String unmetered_trips = xp.evaluate("/TA_config_response/allow-unmetered-trips/text()", doc);
      TranAirSettings.setAllowUnmeteredTrips(Boolean.parseBoolean(unmetered_trips));
      
      String split_pay = xp.evaluate("/TA_config_response/split-payment/text()", doc);
      TranAirSettings.setSplitPaymentHackEnabled(Boolean.parseBoolean(split_pay));
    } catch (XPathExpressionException ex) {
      Log.e(TAG, "XPath error", ex);
    }
  }
  
  /**
   * Any return from the installer request shows the update-incomplete dialog, whatever the
   * resultCode. A return from any other request, such as the next activity started with code 0,
   * ends the process.
   */
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "request="+requestCode+", result="+resultCode);
    if (requestCode == REQUEST_INSTALL_APK) {
      showUpdateFailedDialog();
    } else {
    	exitApp();
    }
  }
  
  /**
   * Non-cancelable, so the user must pick one of the two paths: continue to the zones download or
   * exit the process.
   */
  private void showUpdateFailedDialog() {
    new AlertDialog.Builder(MainActivity.this)
    .setTitle("Update Incomplete")
    .setMessage("Continue with current version?")
    .setCancelable(false)
    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
    	downloadZonesXml();
      }
    })
    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        exitApp();
      }
    })
    .show();
  }
  
  /**
   * Runs at most once. The migrated flag is set before any check, so even an early return marks
   * the migration as done. It splits the single stored default Bluetooth device name and address
   * into separate meter, printer and swipe configs. Each config is stored as "name&address" with a
   * 1-based index into the matching SupportedDevices list, or is blanked with index 0 when the
   * chosen name is not in that list.
   */
  private static void migrate16Bluetooth() {
    boolean settingsMigrated16 = TranAirSettings.getSettingsMigrated();

    if(!settingsMigrated16) {
      TranAirSettings.setSettingsMigrated(true);
      boolean terminalEnabled = TranAirSettings.isTerminalEnabled();
      
      if(!terminalEnabled) {
        Log.d("SettingsMigrate", "TERMINAL_ENABLED is false, returning");
        return;
      }
      
      String defaultBluetoothDeviceName16 = TranAirSettings.getDefaultBluetoothName();
      if(defaultBluetoothDeviceName16.isEmpty()) {
        Log.d("SettingsMigrate", "DEFAULT_BLUETOOTH_DEVICE_NAME is null, returning");
        return;
      }
      
      String defaultBluetoothDeviceAddress16 = TranAirSettings.getDefaultBluetoothAddress();
      if(defaultBluetoothDeviceAddress16.isEmpty()) {
        Log.d("SettingsMigrate", "DEFAULT_BLUETOOTH_DEVICE_ADDRESS is null, returning");
        return;
      }
      
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
      
      // Having no paired devices skips the migration for good, since the flag is already set.
      if(pairedDevices.size() <= 0) {
        Log.d("SettingsMigrate", "No paired devices, returning");
        return;
      }
      
      String meterName;
      String printerName;
      String swipeName;
      
      Log.d("SettingsMigrate", "Default Bluetooth Device Name 16: "+ defaultBluetoothDeviceName16);

      // A name that parses as an integer is treated like "2030". For example, "1234" gives all
      // three roles the same device name.
      boolean isInteger = false;
      try {
    	  Integer.parseInt(defaultBluetoothDeviceName16);
    	  isInteger = true;
      } catch(NumberFormatException nfe) {
    	  Log.i(TAG, "defaultBluetoothDeviceName16 is not a valid number; leaving isInteger false");
      }
      
      if("2030".equals(defaultBluetoothDeviceName16) || isInteger) {
        Log.d("SettingsMigrate", "Default Bluetooth Device is 2030. Setting all three parameters to SupportedDevices.P2030R");
        meterName = "Pulsar P2030R";
        printerName = "Pulsar P2030R";
        swipeName = "Pulsar P2030R";
      } else {
        Log.d("SettingsMigrate", "Default Bluetooth Device is not a 2030, so it must be a FenriNo");
        String meterType = TranAirSettings.getLegacyMeterType();
        // The meter name comes from the legacy meter type, and only when the meter is enabled. An
        // unknown type or a disabled meter gives "", which is blanked below.
        if(!TranAirSettings.isMeterEnabled()) {
        	meterName = "";
        } else {
	        if("2030".equals(meterType)) {
	          meterName = "Pulsar P2030R";
	        } else if("CENTRODYNE".equals(meterType)) {
	          meterName = "Centrodyne S600";
	        } else {
	          meterName = "";
	        }
        }
          
        // "H50A" is tested before "H50" because every name starting with "H50A" also starts with
        // "H50"; swapping the two tests would map H50A devices to the H50 entry.
        if(defaultBluetoothDeviceName16.startsWith("P25")) {
          Log.d("SettingsMigrate", "Setting printer and swipe to P25");
          printerName = "Blue Bamboo P25";
          swipeName = "Blue Bamboo P25";
        } else if(defaultBluetoothDeviceName16.startsWith("H50A")) {
          Log.d("SettingsMigrate", "Setting printer and swipe to H50A");
          printerName = "Blue Bamboo H50A";
          swipeName = "Blue Bamboo H50A";
        } else if(defaultBluetoothDeviceName16.startsWith("H50")) {
          Log.d("SettingsMigrate", "Setting printer and swipe to H50");
          printerName = "Blue Bamboo H50";
          swipeName = "Blue Bamboo H50";
        } else {
          Log.d("SettingsMigrate", "Printer/Swipe unknown!");
          // An unrecognized name is passed through unchanged, and it is blanked below unless
          // SupportedDevices happens to list it.
          printerName = defaultBluetoothDeviceName16;
          swipeName = defaultBluetoothDeviceName16;
        }
      }
        
      Log.d("SettingsMigrate", "meterName: "+ meterName);
      Log.d("SettingsMigrate", "printerName: "+ printerName);
      Log.d("SettingsMigrate", "swipeName: "+ swipeName);
      
      if(SupportedDevices.getMeterNames().indexOf(meterName) >= 0) {
        TranAirSettings.setMeterConfig(meterName +'&'+ defaultBluetoothDeviceAddress16);
        // The index is stored one above the list position so that 0 can mean no device: position 2
        // is stored as 3. The description field receives the device address.
        TranAirSettings.setMeterIndex(SupportedDevices.getMeterNames().indexOf(meterName) + 1);
        TranAirSettings.setMeterDescription(defaultBluetoothDeviceAddress16);
      } else {
        TranAirSettings.setMeterConfig("");
        TranAirSettings.setMeterIndex(0);
        TranAirSettings.setMeterDescription("");
        Log.d("SettingsMigrate", "meterName not found in SupportedDevices! Setting to blank");
      }
      
      if(SupportedDevices.getPrinterNames().indexOf(printerName) >= 0) {
        TranAirSettings.setPrinterConfig(printerName +'&'+ defaultBluetoothDeviceAddress16);
        TranAirSettings.setPrinterIndex(SupportedDevices.getPrinterNames().indexOf(printerName) + 1);
        TranAirSettings.setPrinterDescription(defaultBluetoothDeviceAddress16);
      } else {
        TranAirSettings.setPrinterConfig("");
        TranAirSettings.setPrinterIndex(0);
        TranAirSettings.setPrinterDescription("");
        Log.d("SettingsMigrate", "printerName not found in SupportedDevices! Setting to blank");
      }
      
      if(SupportedDevices.getSwipeNames().indexOf(swipeName) >= 0) {
        TranAirSettings.setSwipeConfig(swipeName +'&'+ defaultBluetoothDeviceAddress16);
        TranAirSettings.setSwipeIndex(SupportedDevices.getSwipeNames().indexOf(swipeName) + 1);
        TranAirSettings.setSwipeDescription(defaultBluetoothDeviceAddress16);
      } else {
        TranAirSettings.setSwipeConfig("");
        TranAirSettings.setSwipeIndex(0);
        TranAirSettings.setSwipeDescription("");
        Log.d("SettingsMigrate", "swipeName not found in SupportedDevices! Setting to blank");
      }
    }
  }
  
  /**
   * Builds the zones URL from the fleet code, mapped through getEndpoint, and starts the download.
   * If the URL does not parse, initialization continues without zones.
   */
  private void downloadZonesXml() {
    String url = TranAirSettings.getEndpoint("http://zones.example/webservices/toc/zones.php?accno=" +
        TranAirSettings.getFleetCode());
    try {
      new DownloadZonesAsync(url).execute();
    } catch (MalformedURLException ex) {
      Log.e(TAG, "hard coded URL is malformed", ex);
      postConfigInitialization();
    }
  }
  
  /**
   * Final startup step, reached from every branch that does not exit. Migration runs before
   * app.initialize so that initialization sees the migrated device configs. A GPS failure shows a
   * dialog that only finishes this activity. A network start failure shows the error and ends the
   * process. The next activity starts only when both steps succeed.
   */
  private void postConfigInitialization() {
    Log.d(TAG, "running post-config initialization");
    migrate16Bluetooth();
    TranAirApplication app = (TranAirApplication)getApplication();
    try {
      app.initialize();
    } catch (GpsException e1) {
      new AlertDialog.Builder(MainActivity.this)
        .setTitle("Error")
        .setMessage("No GPS provider available.  TranAir will exit.")
        .setCancelable(false)
        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        })
        .show();
      return;
    }
    try {
      app.startNetwork();
      startNextActivity();
    } catch (MalformedURLException e1) {
      Log.e(TAG, "error starting network", e1);
      new AlertDialog.Builder(MainActivity.this)
        .setTitle("Network Error")
        .setMessage(e1.getMessage())
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
        	  exitApp();
          }
        }).show();
    }
  }
  
  /**
   * Started for a result so that onActivityResult runs when it returns, which then ends the
   * process.
   */
  private void startNextActivity() {
    Intent mainIntent = new Intent(MainActivity.this, MainActivity2.class);
    mainIntent.putExtra("start", true);
    startActivityForResult(mainIntent, 0);
  }
  
  /**
   * Fetches the zones XML off the UI thread. doInBackground writes the zones field, and
   * onPostExecute reads it; AsyncTask runs the latter afterwards on the UI thread. A non-200
   * response or any exception yields false.
   */
  class DownloadZonesAsync extends AsyncTask<String, String, Boolean> {
    final URL url;
    List<Zone> zones;
    DownloadZonesAsync(String url) throws MalformedURLException {
      this.url = new URL(url);
    }
    @Override
    protected Boolean doInBackground(String... params) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) url.openConnection();
        connection.connect();
        //Make sure the connection was successful
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          return false;
        } else {
          final InputStream in = connection.getInputStream();
          final ByteArrayOutputStream out = new ByteArrayOutputStream();
          // Collects the whole body in 1 KB chunks before decoding it with the default charset, so
          // a multi-byte character that straddles two chunks is not split.
          byte[] buffer = new byte[1024];
          try {
            int bytes = in.read(buffer);
            while (bytes != -1) {
              out.write(buffer, 0, bytes);
              bytes = in.read(buffer);
            }
          } finally {
            in.close();
          }
          final String xml = new String(out.toByteArray());
          Log.d("ZONES", xml);
          zones = parseZonesXml(xml);
          Log.d("ZONES", String.format("parsed %d zones", zones.size()));
          return true;
        }
      } catch (Exception e) {
        Log.d(TAG, "error downloading zones xml", e);
        return false;
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    @Override
    protected void onPostExecute(Boolean success) {
      // On failure the application's zones are left as they were; initialization continues in
      // either case.
      if (success) {
        ((TranAirApplication)getApplication()).setZones(zones);
      }
      postConfigInitialization();
    }
  }
  
  /**
   * Downloads the update package into the external storage root under the URL's last path segment
   * and shows its progress. On success it hands the file to the package installer with
   * REQUEST_INSTALL_APK; on failure it shows the update-incomplete dialog.
   */
  class DownloadFileAsync extends AsyncTask<String, String, Boolean> {
    final String fileName;
    final URL url;
    final File root = Environment.getExternalStorageDirectory();
    ProgressDialog dialog;
    DownloadFileAsync(String url) throws MalformedURLException {
      // A URL ending in "/repository/x.2.1.apk" gives "x.2.1.apk". A string without '/' is used
      // whole, since lastIndexOf returns -1.
      fileName = url.substring(url.lastIndexOf('/') + 1);
      this.url = new URL(url);
    }
    @Override
    protected void onPreExecute() {
      dialog = new ProgressDialog(MainActivity.this);
      dialog.setTitle("Updating TranAir");
      dialog.setMessage("Downloading " + fileName + "...");
      dialog.setCanceledOnTouchOutside(false);
      dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", 
          new UpdateDialogCancelButtonListener());
      dialog.setMax(100);
      // Both the Cancel button and Back cancel the dialog and land here. cancel(true) interrupts
      // the task, and the user then chooses between continuing and exiting.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
          // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
          // failure dialog does not appear on top of this one.
          cancel(true);
          new AlertDialog.Builder(MainActivity.this)
          .setTitle("Update canceled")
          .setMessage("Continue with current version?")
          .setCancelable(false)
          .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              downloadZonesXml();
            }
          })
          .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              exitApp();
            }
          })
          .show();
        }
      });
      dialog.show();
    }
    /**
     * Routes the Cancel button through dialog.cancel() so that the cancel listener above handles
     * it exactly like Back.
     */
    private class UpdateDialogCancelButtonListener implements DialogInterface.OnClickListener {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    }
    @Override
    protected Boolean doInBackground(String... params) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) url.openConnection();
        connection.connect();
        //Make sure the connection was successful
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          return false;
        } else {
          final int lenghtOfFile = connection.getContentLength();
          final FileOutputStream fileOutputStream = new FileOutputStream(new File(root, fileName));
          final InputStream in = connection.getInputStream();
          final byte[] buffer = new byte[1024];
          long total = 0;
          int len;
          try {
            while ((len = in.read(buffer)) != -1) {
              total += len;
              // Percent done is the bytes read so far over Content-Length, published once per
              // chunk. 512000 bytes of 1024000 publish "50".
              publishProgress("" + (int) ((total * 100) / lenghtOfFile));
              fileOutputStream.write(buffer, 0, len);
            }
          } finally {
            // The nested finally closes the input stream even if closing the file throws.
            try {
              fileOutputStream.close();
            } finally {
              in.close();
            }
          }
          return true;
        }
      } catch (Exception e) {
        Log.d(TAG, "Error downloading update: " + e);
        return false;
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    @Override
    protected void onProgressUpdate(String... progress) {
      Log.d("Download", progress[0]);
      // Progress is applied only while the dialog is still showing.
      if (dialog.isShowing()) {
        dialog.setProgress(Integer.parseInt(progress[0]));
      }
    }
    @Override
    protected void onPostExecute(Boolean success) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
      if (success) {
        final File file = new File(root.toString() 
          + "/" + fileName);
        final Uri path = Uri.fromFile(file);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
          // Started for a result so that onActivityResult sees REQUEST_INSTALL_APK when control
          // comes back from the installer.
          startActivityForResult(intent, REQUEST_INSTALL_APK);
        } catch (ActivityNotFoundException e) {
          Log.d(TAG, "Error opening update: " + e);
        }
      } else {
        showUpdateFailedDialog();
      }
    }
  }
  
}
