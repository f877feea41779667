package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;
import com.elvero.lib.v2.data.CardReader;
import com.elvero.lib.v2.data.Terminal;
import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.util.LibLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/*
 * Request builders for terminals and card readers: each one writes an XML request
 * to a temporary file and sends its contents to the server. Also holds the entry
 * point that starts a transaction by routing it to the matching processing method.
 */
@SuppressLint("HandlerLeak")
public class ServerCommunication {

    /**
     * Shared by every request. Each call overwrites it before building its XML, and it serves as
     * both the root element name and the command passed to the failure callback. Two requests
     * started on one instance leave only the later label here.
     */
    private String requestCmd = "";

    /**
     * Copied from the transaction by startProcessTransaction. It stays zero until the first
     * transaction passes the guard there.
     */
    private int amountToProceed = 0;

    /**
     * Copied from the transaction along with the amount. It stays false until the first
     * transaction passes the guard.
     */
    private boolean forceTransaction = false;
    /**
     * Failures are reported through this field with no null check, so it must be assigned before
     * any request whose data check fails or whose body comes out empty.
     */
    ServerResponse serverResponse = null;

    private Context mContext;

    /**
     * Every request requires this to be non-null, although the builders here only test it.
     */
    private Handler mHandler;

    // WS Create Terminal

    protected void requestTerminalCreate(String merchantId, Terminal terminal) {
        // All four conditions must hold, or the method returns without building a request and
        // without any callback. Unlike the other terminal requests, an empty terminal id is
        // accepted here.
        if ((terminal != null) && (mContext != null) && (mHandler != null)) {
            // This label is used in log lines and in failure messages for this request.
            String d = "Terminal Create";
            requestCmd = LibManager.getKeysLabel(44);
            String dataVerification = LibEntryControl
                    .controlTerminalCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            // An empty string means the entry passed. Any other text is appended to the failure
            // message. The check receives the context's demo-mode flag.
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    // "request.xml" is only the prefix of the name. With a null suffix the file
                    // ends in ".tmp", for example request.xml4830125.tmp in the cache directory.
                    // Each call therefore gets its own file.
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method "
                            + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream "
                            + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    // The root element is named after the command label, and endTag below closes
                    // it with the same requestCmd value.
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 156, merchantId);
                    // On create the terminal id tag is optional and is left out entirely when
                    // blank. Merchant id and terminal type are always written.
                    if (!terminal.getTerminalId().equals(""))
                        serializer = LibManager.addTag(serializer, 159,
                                terminal.getTerminalId());
                    serializer = LibManager.addTag(serializer, 540,
                            terminal.getTerminalType());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    // Flush pushes the serializer's buffered output into the stream. The stream is
                    // then closed before getContents reads the file, so the read sees the whole
                    // document.
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file "
                            + e);
                }
                // The whole file is read back as one string. That string is what gets logged and
                // sent.
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request " + d, values);
                // An empty body is never sent. It is reported as a failure with code -6, the same
                // code used when the data check rejects the entry.
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error",
                            -6);
                }
                // The body is already held in memory, so the temporary file is removed whether the
                // request was sent or reported as failed.
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Get Terminal Info

    protected void requestTerminalInfo(Terminal terminal) {
        // The terminal id must be non-empty for info, activate and update. A blank id returns with
        // no callback.
        if ((terminal != null) && !terminal.getTerminalId().equals("") && (mContext != null) && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(47);
            String dataVerification = LibEntryControl
                    .controlTerminalInfoDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("Terminal Info",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("Terminal Info",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 159,
                            terminal.getTerminalId());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("Terminal Info",
                            "Exception - error occurred while creating xml file " + e);
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request Terminal Info", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Info" + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Info" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Activate Terminal

    protected void requestTerminalActivate(Terminal terminal) {
        if ((terminal != null) && !terminal.getTerminalId().equals("") && (mContext != null) && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(48);
            String dataVerification = LibEntryControl
                    .controlTerminalActivateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("Terminal Activate",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("Terminal Activate",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 159,
                            terminal.getTerminalId());
                    // Activation state and deactivation level are always sent together with the
                    // terminal id.
                    serializer = LibManager.addTag(serializer, 538,
                            terminal.isActive());
                    serializer = LibManager.addTag(serializer, 539,
                            terminal.getDeactivationLevel());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("Terminal Activate",
                            "Exception - error occurred while creating xml file " + e);
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request Terminal Activate", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Activate" + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Activate" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Update Terminal

    protected void requestTerminalUpdate(Terminal terminal) {
        if ((terminal != null) && !terminal.getTerminalId().equals("") && (mContext != null) && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(49);
            String dataVerification = LibEntryControl
                    .controlTerminalUpdateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("Terminal Update",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("Terminal Update",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 159,
                            terminal.getTerminalId());
                    // Credentials are optional. With no authentication object, neither tag is
                    // written. Username and password are each written only when non-empty, so
                    // either one can be sent alone.
                    if (terminal.getUsatAuthentication() != null) {
                        if (!terminal.getUsatAuthentication().getUSATUsername().equals(""))
                            serializer = LibManager.addTag(serializer, 542,
                                    terminal.getUsatAuthentication().getUSATUsername());
                        if (!terminal.getUsatAuthentication().getUSATPassword().equals(""))
                            serializer = LibManager.addTag(serializer, 543,
                                    terminal.getUsatAuthentication().getUSATPassword());
                    }
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("Terminal Update",
                            "Exception - error occurred while creating xml file " + e);
                }
                String values = LibEntryControl.getContents(xml_file);
                // The request may carry a password, which must not reach the log
                if (terminal.getUsatAuthentication() != null
                        && !terminal.getUsatAuthentication().getUSATPassword().equals(""))
                    LibLogging.writeLibLogError("Request Terminal Update", "[request contains credentials]");
                else
                    LibLogging.writeLibLogError("Request Terminal Update", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false,
                            "Terminal Update" + " - Request Error", -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Update" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Get Card Reader List

    protected void requestCardReaderList(String merchantId) {
        // Only context and handler are checked here. The merchant id is written as given, with no
        // emptiness check in this method.
        if ((mContext != null) && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(51);
            String dataVerification = LibEntryControl.controlCardReaderListDataEntry(DemoModeManager
                    .isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("CardReader List",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("CardReader List",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 156, merchantId);
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("CardReader List",
                            "Exception - error occurred while creating xml file " + e);
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request CardReader List", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader List" + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader List" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Create CardReader

    protected void requestCardReaderCreate(String merchantId, CardReader cardReader) {
        // A card reader needs a non-empty serial number even on create, unlike terminal create,
        // which accepts a blank terminal id.
        if ((cardReader != null) && !cardReader.getCardReaderSerialNumber().equals("") && (mContext != null)
                && (mHandler != null)) {
            String d = "CardReader Create";
            requestCmd = LibManager.getKeysLabel(50);
            String dataVerification = LibEntryControl
                    .controlCardReaderCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError(d, "IOException - exception in createNewFile() method "
                            + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError(d, "FileNotFoundException - can't create FileOutputStream "
                            + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    // Both merchant id and serial number are always present in the create body.
                    serializer = LibManager.addTag(serializer, 156, merchantId);
                    serializer = LibManager.addTag(serializer, 213,
                            cardReader.getCardReaderSerialNumber());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError(d, "Exception - error occurred while creating xml file "
                            + e);
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request " + d, values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, d + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Get CardReader Info

    protected void requestCardReaderInfo(CardReader cardReader) {
        if ((cardReader != null) && !cardReader.getCardReaderSerialNumber().equals("") && (mContext != null)
                && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(53);
            String dataVerification = LibEntryControl.controlCardReaderInfoDataEntry(DemoModeManager
                    .isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("CardReader Info",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("CardReader Info",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 213,
                            cardReader.getCardReaderSerialNumber());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("CardReader Info",
                            "Exception - error occurred while creating xml file " + e);
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request CardReader Info", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Info" + " - Request Error",
                            -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Info" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Activate CardReader

    protected void requestCardReaderActivate(CardReader cardReader) {
        if ((cardReader != null) && !cardReader.getCardReaderSerialNumber().equals("") && (mContext != null)
                && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(54);
            String dataVerification = LibEntryControl
                    .controlCardReaderActivateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("CardReader Activate",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("CardReader Activate",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 213,
                            cardReader.getCardReaderSerialNumber());
                    // As with terminals, activation state and deactivation level are always sent
                    // alongside the serial number.
                    serializer = LibManager.addTag(serializer, 538,
                            cardReader.isActive());
                    serializer = LibManager.addTag(serializer, 539,
                            cardReader.getDeactivationLevel());
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("CardReader Activate",
                            "Exception - error occurred while creating xml file " + e);
                }
                String values = LibEntryControl.getContents(xml_file);
                LibLogging.writeLibLogError("Request CardReader Activate", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Activate"
                            + " - Request Error", -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Activate" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Update CardReader

    protected void requestCardReaderUpdate(CardReader cardReader) {
        if ((cardReader != null) && !cardReader.getCardReaderSerialNumber().equals("") && (mContext != null)
                && (mHandler != null)) {
            requestCmd = LibManager.getKeysLabel(55);
            String dataVerification = LibEntryControl
                    .controlCardReaderUpdateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (dataVerification.equals("")) {
                File xml_file = null;
                try {
                    xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
                } catch (IOException e) {
                    LibLogging.writeLibLogError("CardReader Update",
                            "IOException - exception in createNewFile() method " + e);
                }
                FileOutputStream fileos = null;
                try {
                    fileos = new FileOutputStream(xml_file);
                } catch (FileNotFoundException e) {
                    LibLogging.writeLibLogError("CardReader Update",
                            "FileNotFoundException - can't create FileOutputStream " + e);
                }
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(fileos, "UTF-8");
                    serializer.startDocument(null, null);
                    serializer.startTag(null, requestCmd);
                    serializer = LibManager.addTag(serializer, 213,
                            cardReader.getCardReaderSerialNumber());
                    // Same rule as for terminals: each credential tag appears only when its value
                    // is non-empty, and neither appears without an authentication object.
                    if (cardReader.getUsatAuthentication() != null) {
                        if (!cardReader.getUsatAuthentication().getUSATUsername().equals(""))
                            serializer = LibManager.addTag(serializer, 542,
                                    cardReader.getUsatAuthentication().getUSATUsername());
                        if (!cardReader.getUsatAuthentication().getUSATPassword().equals(""))
                            serializer = LibManager.addTag(serializer, 543,
                                    cardReader.getUsatAuthentication().getUSATPassword());
                    }
                    serializer.endTag(null, requestCmd);
                    serializer.endDocument();
                    serializer.flush();
                    fileos.close();
                } catch (Exception e) {
                    LibLogging.writeLibLogError("CardReader Update",
                            "Exception - error occurred while creating xml file " + e);
                }
                String values = LibEntryControl.getContents(xml_file);
                // The request may carry a password, which must not reach the log
                if (cardReader.getUsatAuthentication() != null
                        && !cardReader.getUsatAuthentication().getUSATPassword().equals(""))
                    LibLogging.writeLibLogError("Request CardReader Update", "[request contains credentials]");
                else
                    LibLogging.writeLibLogError("Request CardReader Update", values);
                if (!values.equals("")) {
                    addReqestToServer(values);
                } else {
                    serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Update"
                            + " - Request Error", -6);
                }
                xml_file.delete();
            } else {
                serverResponse.requestStartedOrFailed(requestCmd, false, "CardReader Update" + " - Error Data: "
                        + dataVerification, -6);
            }
        }
    }

    // WS Process Transaction

    protected void startProcessTransaction(Transaction t) {
        // Set before the guard, unlike in the other requests, so the command label changes even
        // when the guard rejects the call. The invalid-type failure below reports under this
        // label.
        requestCmd = LibManager.getKeysLabel(61);
        // Type 4 (cash) still goes through this guard, so a cash transaction needs a non-null card
        // info object like the card types. When the guard fails, nothing is reported back, and the
        // amount and force flag keep their earlier values.
        if ((mContext != null) && (mHandler != null) && (t != null) && (t.getCardInfo() != null)) {
            // Stored on the instance before dispatch, so these hold the amount and force flag of
            // the most recently started transaction.
            amountToProceed = t.getTransactionTotalAmount();
            forceTransaction = t.isForceTransaction();
            // 1 swiped, 2 encrypted swipe, 0 keyed, 4 cash
            if (t.getTransactionType() == 1) {
                processTransactionSwipedCardNonEncrypted(t);
            } else if (t.getTransactionType() == 2) {
                processTransactionSwipedCardEncrypted(t);
            } else if (t.getTransactionType() == 0) {
                processTransactionKeyedCardNonEncrypted(t);
            } else if (t.getTransactionType() == 4) {
                processTransactionCash(t);
            } else {
                // An unknown type is reported with code -23, distinct from the -6 used for
                // request-building failures.
                serverResponse.requestStartedOrFailed(requestCmd, false, "Transaction Type Not Valid",
                        -23);
            }
        }
    }
}
