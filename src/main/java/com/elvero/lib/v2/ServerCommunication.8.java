package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;
import com.elvero.lib.v2.data.CardReader;
import com.elvero.lib.v2.data.Merchant;
import com.elvero.lib.v2.data.MerchantUser;
import com.elvero.lib.v2.data.Terminal;
import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.util.LibLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML requests for the remote server and queues them for sending.
 */
@SuppressLint("HandlerLeak")
public class ServerCommunication{

    /**
     * Pending request XML in arrival order. removeRequestToServer treats element 0 as the request
     * that just finished and starts whatever is then at element 0, so new requests must only ever
     * be appended.
     */
    List<String> listRequest = new ArrayList<String>();


    /**
     * addReqestToServer compares new requests against this to avoid re-queuing the text already
     * being exchanged. An empty string means nothing is in flight.
     */
    String currentRequestToServer = "";
    ServerResponse serverResponse = null;

    /**
     * This supplies the cache directory for temp files and the demo-mode flag for validation.
     */
    private Context mContext;
    /**
     * This is only checked for null here. A null handler makes every request method a no-op.
     */
    private Handler mHandler;

    /**
     * This field is shared by every request method and overwritten at the start of each one. The
     * failure callbacks read the field rather than a local, so they report the most recently built
     * command on this instance.
     */
    private String requestCmd = "";

    protected void requestMerchantRemove(Merchant merchant)
    {
        // If the merchant, context or handler is null, the method returns silently and
        // serverResponse is never notified.
        if ((merchant != null) && (mContext != null) && (mHandler != null))
        {
            // The label serves both as the XML root element name and as the command name reported
            // in callbacks.
            requestCmd = LibManager.getKeysLabel(82);
            // Only the demo-mode flag is passed, so the result does not depend on the merchant's
            // own data. A non-empty result is the error text. It is reported with code -6 before
            // any temp file is created.
            String dataVerification = LibEntryControl.controlMerchantRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Merchant Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                // createTempFile appends a unique part and, since the suffix is null, ".tmp". This
                // way concurrent requests never share a file in the cache directory.
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Merchant Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Merchant Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the merchant id tag
                serializer = LibManager.addTag(serializer, 156, merchant.getMerchantId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                // The serializer buffers its own output, so it must be flushed before the stream
                // is closed. Otherwise the file read below could be truncated.
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                // Any failure while building the XML is only logged here. Whether the request
                // fails is decided by the content check below, which sees whatever was written
                // before the failure.
                LibLogging.writeLibLogError("Merchant Remove", "Exception - error occurred while creating xml file " + e);
            }

            // The full request text is written to the library log before it is queued.
            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Merchant Remove", xml);
            // An empty file is reported with the same code -6 as a validation failure, so callers
            // cannot tell the two apart by code alone.
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Merchant Remove - Request Error", -6);
            }

            // The queue holds the XML as a string, so the file is deleted whether or not the
            // request was queued.
            xmlFile.delete();
        }

    }

    protected void requestMerchantUserRemove(MerchantUser merchantUser)
    {
        if ((merchantUser != null) && (mContext != null) && (mHandler != null))
        {
            // Same flow as requestMerchantRemove: a silent return on nulls, then validation, then
            // a temp file, XML, logging, queueing and deletion.
            requestCmd = LibManager.getKeysLabel(83);
            String dataVerification = LibEntryControl.controlMerchantUserRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "MerchantUser Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("MerchantUser Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("MerchantUser Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the merchant user id tag
                serializer = LibManager.addTag(serializer, 157, merchantUser.getMerchantUserId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("MerchantUser Remove", "Exception - error occurred while creating xml file " + e);
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request MerchantUser Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "MerchantUser Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    protected void requestProcessTransactionInfo(Transaction transaction)
    {
        if ((transaction != null) && (mContext != null) && (mHandler != null))
        {
            // Same build-and-queue flow as the other request methods, keyed by the transaction id.
            requestCmd = LibManager.getKeysLabel(67);
            String dataVerification = LibEntryControl.controlTransactionRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Process Transaction Info - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Process Transaction Info", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Process Transaction Info", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the transaction id tag
                serializer = LibManager.addTag(serializer, 263, transaction.getTransactionId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Process Transaction Info", "Exception - error occurred while creating xml file " + e);
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Process Transaction Info", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Process Transaction Info - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    protected void requestTransactionRefund(Transaction transaction, int amountToRefund)
    {
        if ((transaction != null) && (mContext != null) && (mHandler != null))
        {
            // The failure callbacks report this refund label, since requestCmd is overwritten
            // here.
            requestCmd = LibManager.getKeysLabel(68);
            String dataVerification = LibEntryControl.controlTransactionRefundDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Transaction Refund - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Transaction Refund", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Transaction Refund", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the transaction id and refund amount tags
                serializer = LibManager.addTag(serializer, 263, transaction.getTransactionId());
                // amountToRefund is written exactly as passed. No sign or range check happens in
                // this method.
                serializer = LibManager.addTag(serializer, 251, amountToRefund);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Transaction Refund", "Exception - error occurred while creating xml file " + e);
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Transaction Refund", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Transaction Refund - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    protected void requestTransactionRemove(Transaction transaction)
    {
        if ((transaction != null) && (mContext != null) && (mHandler != null))
        {
            // Same build-and-queue flow as the other request methods, with the transaction id as
            // the only payload tag.
            requestCmd = LibManager.getKeysLabel(84);
            String dataVerification = LibEntryControl.controlTransactionRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Transaction Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Transaction Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Transaction Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the transaction id tag
                serializer = LibManager.addTag(serializer, 263, transaction.getTransactionId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Transaction Remove", "Exception - error occurred while creating xml file " + e);
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Transaction Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Transaction Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    protected void requestTerminalRemove(Terminal terminal)
    {
        if ((terminal != null) && (mContext != null) && (mHandler != null))
        {
            // Same build-and-queue flow as the other request methods, with the terminal id as the
            // only payload tag.
            requestCmd = LibManager.getKeysLabel(85);
            String dataVerification = LibEntryControl.controlTerminalRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Terminal Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Terminal Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Terminal Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the terminal id tag
                serializer = LibManager.addTag(serializer, 159, terminal.getTerminalId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Terminal Remove", "Exception - error occurred while creating xml file " + e);
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Terminal Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Terminal Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    protected void requestCardReaderRemove(CardReader cardReader)
    {
        if ((cardReader != null) && (mContext != null) && (mHandler != null))
        {
            // Same build-and-queue flow as the other request methods, with the serial number as
            // the only payload tag.
            requestCmd = LibManager.getKeysLabel(86);
            String dataVerification = LibEntryControl.controlCardReaderRemoveDataEntry(DemoModeManager.isUsingAsDemo(mContext));
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "CardReader Remove - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("CardReader Remove", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("CardReader Remove", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the card reader serial number tag
                serializer = LibManager.addTag(serializer, 213, cardReader.getCardReaderSerialNumber());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("CardReader Remove", "Exception - error occurred while creating xml file " + e);
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request CardReader Remove", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "CardReader Remove - Request Error", -6);
            }

            xmlFile.delete();
        }

    }

    protected void requestResetSessionTimer(String terminalId)
    {
        // Only null is rejected. An empty terminal id still produces and queues a request.
        if ((terminalId != null) && (mContext != null) && (mHandler != null))
        {
            requestCmd = LibManager.getKeysLabel(87);
            String dataVerification = "";
            if (!dataVerification.equals(""))
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Reset Session Timer - Error Data: ".concat(dataVerification), -6);
                return;
            }
            File xmlFile = null;
            try
            {
                xmlFile = File.createTempFile("request.xml", null, mContext.getCacheDir());
            }
            catch (IOException e)
            {
                LibLogging.writeLibLogError("Reset Session Timer", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try
            {
                fileos = new FileOutputStream(xmlFile);
            }
            catch (FileNotFoundException e)
            {
                LibLogging.writeLibLogError("Reset Session Timer", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            // Create a new XmlSerializer
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);

                // Adds the root tag
                serializer.startTag(null, requestCmd);

                // Adds the terminal id tag
                serializer = LibManager.addTag(serializer, 159, terminalId);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            }
            catch (Exception e)
            {
                LibLogging.writeLibLogError("Reset Session Timer", "Exception - error occurred while creating xml file " + e);
            }

            String xml = LibEntryControl.getContents(xmlFile);
            LibLogging.writeLibLogError("Request Reset Session Timer", xml);
            if (!xml.equals(""))
            {
                addReqestToServer(xml);
            }

            else
            {
                this.serverResponse.requestStartedOrFailed(this.requestCmd, false, "Reset Session Timer - Request Error", -6);
            }

            // The file is removed after its contents have been read into the queued string.
            xmlFile.delete();
        }

    }

    // Queues the request unless it is the one currently being sent
    public void addReqestToServer(String value)
    {
        // Only the in-flight text is compared. An identical request that is still waiting in the
        // list is added a second time. When the text matches the in-flight request, nothing is
        // queued and no callback fires.
        if (!value.equals(this.currentRequestToServer))
        {
            listRequest.add(value);
            sendRequestToServer();
        }
    }

    // Drops the finished request and starts the next queued one, if any
    public void removeRequestToServer()
    {
        // This is cleared before the next request starts, so the same XML text can be queued again
        // once its exchange has finished.
        currentRequestToServer = "";
        // This guards remove(0) against an empty list. For example, a list of [A, B] becomes [B]
        // and B is started, while [A] becomes [] and nothing is started.
        if (listRequest.size() > 0)
            listRequest.remove(0);
        // This is checked again after the removal because the list may now be empty.
        if (listRequest.size() > 0)
        {
            LibLogging.writeLibLogError("Next Request", listRequest.get(0));
            startFrameExhange(listRequest.get(0));
        }
    }
}
