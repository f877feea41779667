package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;
import com.elvero.lib.v2.data.Transaction;
import com.elvero.lib.v2.util.LibLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

// Builds the XML transaction requests for the card and cash entry types, writes them to a temp
// file and hands the result to the server queue.
@SuppressLint("HandlerLeak")
public class ServerCommunication {

    /**
     * The transaction methods dereference this context without a null check. Only
     * startProcessOrder checks it before use.
     */
    private Context mContext;
    /**
     * Starts at zero and holds the order total only after startProcessOrder has run.
     */
    private int amountToProceed = 0;
    /**
     * Holds the force flag of the last order started.
     */
    private boolean forceTransaction = false;

    /**
     * startProcessOrder requires this handler to be non-null before it proceeds.
     */
    private Handler mHandler;
    private String requestCmd = "";

    /* To notify Status */
    ServerResponse serverResponse = null;

    /**
     * Builds and queues a transaction request for a swiped card read without encryption. Either
     * the request is queued or serverResponse is told of the failure with code -6.
     */
    private void processTransactionSwipedCardNonEncrypted(Transaction transaction) {

        String errorDetail = "";
        // requestCmd is assigned before validation so the failure callback below reports this
        // command. The field is shared, so the last method called decides its value.
        requestCmd = LibManager.getKeysLabel(61);


        // Validation returns an empty string when the data is acceptable. Any other text is
        // appended to the failure message below. The demo-mode flag is passed in so the check can
        // depend on it.
        errorDetail = LibEntryControl.controlSwipedCardNonEncryptedDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                // createTempFile keeps "transaction.xml" as the prefix and adds a generated part
                // plus ".tmp", for example "transaction.xml4821930.tmp". This lets several
                // requests coexist in the cache directory without clashing.
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Swiped Card Non Encrypted", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Swiped Card Non Encrypted", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                // The file is written as UTF-8, and getContents reads this same file afterwards.
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                // The root element is named by requestCmd, so transaction requests (label 61) and
                // order requests (label 60) differ only in this name and in the validation run.
                serializer.startTag(null, requestCmd);

                // Tags are written in this fixed sequence, which is not numeric order: 234 comes
                // before 224. Keep the sequence when adding fields.
                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                // The date goes through addTagDate, so its text format is set by that helper.
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));

                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));
                // Tag n. 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());
                serializer = LibManager.addTag(serializer,224,transaction.getCardInfo().getCardHolderName());
                serializer = LibManager.addTag(serializer,225,transaction.getCardInfo().getCardNumber());
                // parseExpiration takes the year first and the month second.
                serializer = LibManager.addTag(serializer,226,LibEntryControl.parseExpiration(transaction.getCardInfo().getCardExpirationYear(),transaction.getCardInfo().getCardExpirationMonth()));

                serializer = LibManager.addTag(serializer,227,transaction.getCardInfo().getCardAdditionalData());
                // Coordinates go through addTagCoord, not addTag, so their text format is set by
                // that helper.
                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                // The force flag is written through the boolean label helper rather than
                // String.valueOf.
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                // The stream is closed only after flush, so the whole document is on disk before
                // getContents reads it.
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Swiped Card Non Encrypted", "Exception - error occurred while creating xml file " + e);
            }

            String requestToSend = "";
            // An empty result is treated as a failed build and reported with code -6, the same
            // code used for a validation failure.
            requestToSend = LibEntryControl.getContents(xml_file);

            // The request holds card data, so only its length is logged
            LibLogging.writeLibLogError("Request Swiped Card Non Encrypted", "length " + requestToSend.length());

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Swiped Card Non Encrypted - Request Error", -6);
            }
            // The temp file is removed once its contents have been read, whether or not the
            // request was queued. It must not be deleted before getContents.
            xml_file.delete();
        }
        else{
            // A validation failure skips file creation entirely and reports the error detail with
            // code -6.
            serverResponse.requestStartedOrFailed(requestCmd,false,"Swiped Card Non Encrypted - Error Data: " + errorDetail, -6);
        }

    }

    /**
     * Same flow as the non-encrypted swipe, plus the reader serial and the encrypted track fields.
     */
    private void processTransactionSwipedCardEncrypted(Transaction transaction) {

        String errorDetail = "";
        requestCmd = LibManager.getKeysLabel(61);

        errorDetail = LibEntryControl.controlSwipedCardEncryptedDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Swiped Card Encrypted", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Swiped Card Encrypted", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));

                // Tag n.213
                serializer = LibManager.addTag(serializer,213,transaction.getCardReaderSN());
                // Only elements 2, 3 and 4 of the encrypted data array are sent, so the array must
                // hold at least five entries. A shorter array throws here, and the catch below
                // only logs the error.
                serializer = LibManager.addTag(serializer,220,transaction.getCardInfo().getCardEncryptedData()[2]);
                serializer = LibManager.addTag(serializer,221,transaction.getCardInfo().getCardEncryptedData()[3]);
                serializer = LibManager.addTag(serializer,222,transaction.getCardInfo().getCardEncryptedData()[4]);

                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));
                // Tag n. 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());
                serializer = LibManager.addTag(serializer,224,transaction.getCardInfo().getCardHolderName());
                serializer = LibManager.addTag(serializer,225,transaction.getCardInfo().getCardNumber());
                serializer = LibManager.addTag(serializer,226,LibEntryControl.parseExpiration(transaction.getCardInfo().getCardExpirationYear(),transaction.getCardInfo().getCardExpirationMonth()));

                serializer = LibManager.addTag(serializer,227,transaction.getCardInfo().getCardAdditionalData());
                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Swiped Card Encrypted", "Exception - error occurred while creating xml file " + e);
            }

            String requestToSend = "";
            requestToSend = LibEntryControl.getContents(xml_file);

            // The request holds card data, so only its length is logged
            LibLogging.writeLibLogError("Request Swiped Card Encrypted", "length " + requestToSend.length());

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Swiped Card Encrypted - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            serverResponse.requestStartedOrFailed(requestCmd,false,"Swiped Card Encrypted - Error Data: " + errorDetail, -6);
        }

    }

    /**
     * Transaction request for a manually keyed card. It sends the card verification and billing
     * fields.
     */
    private void processTransactionKeyedCardNonEncrypted(Transaction transaction) {

        String errorDetail = "";
        requestCmd = LibManager.getKeysLabel(61);


        errorDetail = LibEntryControl.controlKeyedEntryCardNonEncryptedDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));
                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));
                // Tag n. 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());
                serializer = LibManager.addTag(serializer,224,transaction.getCardInfo().getCardHolderName());
                serializer = LibManager.addTag(serializer,225,transaction.getCardInfo().getCardNumber());
                serializer = LibManager.addTag(serializer,226,LibEntryControl.parseExpiration(transaction.getCardInfo().getCardExpirationYear(),transaction.getCardInfo().getCardExpirationMonth()));
                // Keyed entry adds CVV, billing zip and billing address (228 to 230). The swiped
                // paths send additional card data (227) instead.
                serializer = LibManager.addTag(serializer,228,transaction.getCardInfo().getCardCVVNumber());
                serializer = LibManager.addTag(serializer,229,transaction.getCardInfo().getCardBillingZipCode());
                serializer = LibManager.addTag(serializer,230,transaction.getCardInfo().getCardBillingAddress());
                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "Exception - error occurred while creating xml file " + e);
            }

            String requestToSend = "";
            requestToSend = LibEntryControl.getContents(xml_file);

            // The request holds card data, so only its length is logged
            LibLogging.writeLibLogError("Request Keyed Card Non Encrypted", "length " + requestToSend.length());

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Keyed Card Non Encrypted - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            // Same code -6 as the empty-request case, but the message carries the validation
            // detail.
            serverResponse.requestStartedOrFailed(requestCmd, false, "Keyed Card Non Encrypted - Error Data: " + errorDetail, -6);
        }
    }

    /**
     * Transaction request for a cash payment. It sends no card number, holder, expiry or
     * verification fields.
     */
    private void processTransactionCash(Transaction transaction) {

        // Like the card paths, the command label is chosen before validation runs.
        String errorDetail = "";
        requestCmd = LibManager.getKeysLabel(61);


        errorDetail = LibEntryControl.controlCashDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Cash", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Cash", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));

                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));

                // Tag 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());

                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Cash", "Exception - error occurred while creating xml file " + e);
            }

            String requestToSend = "";
            requestToSend = LibEntryControl.getContents(xml_file);

            // This path logs the request text itself rather than its length.
            LibLogging.writeLibLogError("Request Cash", requestToSend);

            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Cash - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            // A cash validation failure is reported the same way, with its detail and code -6.
            serverResponse.requestStartedOrFailed(requestCmd,false,"Cash - Error Data: " +errorDetail, -6);
        }
    }

    /**
     * Entry point for order requests. It records the total and force flag from the transaction
     * before dispatching.
     */
    protected void startProcessOrder(Transaction transaction) {
        requestCmd = LibManager.getKeysLabel(60);
        // If the context, handler, transaction or its card info is null, this method returns
        // without calling serverResponse. The caller then gets no success or failure notice.
        // requestCmd has still been switched to label 60.
        if(!(mContext == null || mHandler == null || transaction == null || transaction.getCardInfo() == null)) {
            // These two fields keep the values from the last order started and are overwritten on
            // each call.
            amountToProceed = transaction.getTransactionTotalAmount();
            forceTransaction = transaction.isForceTransaction();

            // Only transaction type 0 is accepted for orders, and it goes to the keyed
            // non-encrypted path. Every other type is reported with code -23.
            if (transaction.getTransactionType() == 0) {

                processOrderKeyedCardNonEncrypted(transaction);

            }
            else{
                serverResponse.requestStartedOrFailed(requestCmd,false,"Payment Type Not Valid", -23);
            }
        }
    }

    /**
     * Sends the same fields as the keyed transaction request, but under the order command label
     * 60.
     */
    private void processOrderKeyedCardNonEncrypted(Transaction transaction) {

        String errorDetail = "";
        // Set again here so this method reports the right command even when called directly.
        requestCmd = LibManager.getKeysLabel(60);
        errorDetail = LibEntryControl.controlKeyedEntryCardNonEncryptedDataEntry(DemoModeManager.isUsingAsDemo(mContext), transaction);

        if(errorDetail.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("transaction.xml", null, mContext.getCacheDir());
            } catch (IOException e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "IOException - exception in createNewFile() method " + e);
            }

            XmlSerializer serializer;
            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "FileNotFoundException - can't create FileOutputStream " + e);
            }
            serializer = Xml.newSerializer();   //ANDROID SDK
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                // The root element comes from label 60 here, unlike the transaction builders,
                // which use label 61.
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer,159,transaction.getTerminalId());
                serializer = LibManager.addTagDate(serializer,210,transaction.getTransactionDate());
                serializer = LibManager.addTag(serializer,211,transaction.getTransactionType());
                serializer = LibManager.addTag(serializer,212,transaction.getTransactionCurrentState().getState());
                serializer = LibManager.addTag(serializer,214,String.valueOf(transaction.getTransactionItemTypedAmount()));
                serializer = LibManager.addTag(serializer,215,String.valueOf(transaction.getItemTaxAmount()));
                serializer = LibManager.addTag(serializer,216,String.valueOf(transaction.getGratuityAmount()));
                serializer = LibManager.addTag(serializer,217,String.valueOf(transaction.getTransactionFeesAmount()+transaction.getTollAmount()+transaction.getSurchargeAmount()));
                serializer = LibManager.addTag(serializer,218,String.valueOf(transaction.getTransactionDiscountsAmount()));
                serializer = LibManager.addTag(serializer,219,String.valueOf(transaction.getTransactionTotalAmount()));
                // Tag 223 holds whatever parseDetail builds from the whole transaction.
                serializer = LibManager.addTag(serializer,223,LibEntryControl.parseDetail(transaction));
                // Tag n. 234
                serializer = LibManager.addTag(serializer,234,transaction.getCardInfo().getCardType());
                serializer = LibManager.addTag(serializer,224,transaction.getCardInfo().getCardHolderName());
                serializer = LibManager.addTag(serializer,225,transaction.getCardInfo().getCardNumber());
                serializer = LibManager.addTag(serializer,226,LibEntryControl.parseExpiration(transaction.getCardInfo().getCardExpirationYear(),transaction.getCardInfo().getCardExpirationMonth()));
                serializer = LibManager.addTag(serializer,228,transaction.getCardInfo().getCardCVVNumber());
                serializer = LibManager.addTag(serializer,229,transaction.getCardInfo().getCardBillingZipCode());
                serializer = LibManager.addTag(serializer,230,transaction.getCardInfo().getCardBillingAddress());
                serializer = LibManager.addTagCoord(serializer,231,transaction.getTransactionLatitude());
                serializer = LibManager.addTagCoord(serializer,232,transaction.getTransactionLongitude());
                serializer = LibManager.addTagBooleanLabel(serializer,233,transaction.isForceTransaction());

                // Embed and send signature
                if(transaction.getSignature64() != null && !transaction.getSignature64().equals(""))
                    serializer = LibManager.addTag(serializer, 264, transaction.getSignature64());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {

                LibLogging.writeLibLogError("Keyed Card Non Encrypted", "Exception - error occurred while creating xml file " + e);
            }

            String requestToSend = "";
            requestToSend = LibEntryControl.getContents(xml_file);

            // The request holds card data, so only its length is logged
            LibLogging.writeLibLogError("Request Keyed Card Non Encrypted", "length " + requestToSend.length());

            // An empty request is reported with code -6 and is not queued.
            if (!requestToSend.equals("")) {
                addReqestToServer(requestToSend);
            } else {
                serverResponse.requestStartedOrFailed(requestCmd,false,"Keyed Card Non Encrypted - Request Error", -6);
            }
            xml_file.delete();
        }
        else{
            serverResponse.requestStartedOrFailed(requestCmd,false,"Keyed Card Non Encrypted - Error Data: " + errorDetail, -6);
        }
    }


}
