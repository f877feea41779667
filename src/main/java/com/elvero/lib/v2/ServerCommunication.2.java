package com.elvero.lib.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.elvero.lib.v2.data.Administrator;
import com.elvero.lib.v2.data.Agent;
import com.elvero.lib.v2.util.LibLogging;
import com.elvero.lib.v2.util.SHA1Cipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

@SuppressLint("HandlerLeak")
public class ServerCommunication {

    private String mAgentId = "";
    private Context mContext;
    private Handler mHandler;
    private String mDeviceId = "";

    private String appVersionName = "";
    private int appVersionCode = 0;

    private String requestCmd = "";

    private String loginEmailDemo = null;
    private String loginPhoneDemo = null;

    ServerResponse serverResponse = null;

    protected void requestDeviceId(String ik, String deviceSerialNumber) {

        if (ik != null && !ik.equals("") && deviceSerialNumber != null && !deviceSerialNumber.equals("") && mContext != null && mHandler != null) {

            // stored keys are cleared before a new symmetric key is requested
            KeyManager.setSymmetricKey(mContext, "");
            KeyManager.setPublicKeyEnc(mContext, "");
            requestSymmetricKey(ik, deviceSerialNumber);

        }

    }

    protected void requestTerminalAssociationToMerchant(String merchantId, String terminalId, boolean forced) {

        if (mDeviceId == null || mDeviceId.equals("") || merchantId == null || merchantId.equals("") || terminalId == null || mContext == null || mHandler == null)
            return;

        requestCmd = LibManager.getKeysLabel(22);
        String dataVerification = LibEntryControl.controlDeviceAssociationToMerchantDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("Terminal Association", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("Terminal Association", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 158, mDeviceId);
                serializer = LibManager.addTag(serializer, 156, merchantId);
                serializer = LibManager.addTag(serializer, 159, terminalId);
                serializer = LibManager.addTag(serializer, 233, forced);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("Terminal Association", "Exception - error occurred while creating xml file " + e);
            }

            String values = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Terminal Association", values);
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Association - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "Terminal Association - Error Data: " + dataVerification, -6);

    }

    protected void requestUserAuthentication(String terminalId, String userEmail, String userPhoneNumber, String userPwd) {

        if (mAgentId == null || mAgentId.equals("") || mContext == null || mHandler == null)
            return;
        requestCmd = LibManager.getKeysLabel(23);

        if (DemoModeManager.isUsingAsDemo(mContext)) {
            if (userEmail != null)
                loginEmailDemo = userEmail;
            else
                loginPhoneDemo = userPhoneNumber;
        } else {
            loginEmailDemo = null;
            loginPhoneDemo = null;
        }

        String dataVerification = LibEntryControl.controlUserAuthenticationDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("User Authentication", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("User Authentication", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 155, mAgentId);
                serializer = LibManager.addTag(serializer, 159, terminalId);
                if (userEmail != null)
                    serializer = LibManager.addTag(serializer, 180, userEmail);
                if (userPhoneNumber != null)
                    serializer = LibManager.addTag(serializer, 181, userPhoneNumber);
                serializer = LibManager.addTag(serializer, 182, SHA1Cipher.encryptPassword(userPwd));
                serializer = LibManager.addTag(serializer, 152, appVersionName);
                serializer = LibManager.addTag(serializer, 153, String.valueOf(appVersionCode));

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("User Authentication", "Exception - error occurred while creating xml file " + e);
            }

            String values = LibEntryControl.getContents(xml_file);

            // the request holds the password hash, so only its size is logged
            LibLogging.writeLibLogError("Request User Authentication", "request length: " + values.length());
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "User Authentication - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "User Authentication - Error Data: " + dataVerification, -6);

    }

    protected void requestAdministratorList(String administratorId) {

        if (mContext == null || mHandler == null)
            return;

        requestCmd = LibManager.getKeysLabel(25);
        String dataVerification = LibEntryControl.controlAdministratorListDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("Administrator List", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("Administrator List", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 154, administratorId);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("Administrator List", "Exception - error occurred while creating xml file " + e);
            }

            String values = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Administrator List", values);
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator List - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator List - Error Data: " + dataVerification, -6);

    }

    protected void requestAdministratorCreateEdit(Administrator administrator) {

        if (administrator == null || mContext == null || mHandler == null)
            return;

        String title;
        String dataVerification;
        if (administrator.getAdministratorId().equals("")) {
            title = "Administrator Create";
            requestCmd = LibManager.getKeysLabel(24);
            dataVerification = LibEntryControl.controlAdministratorCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
        } else {
            title = "Administrator Edit";
            requestCmd = LibManager.getKeysLabel(26);
            dataVerification = LibEntryControl.controlAdministratorEditDataEntry(DemoModeManager.isUsingAsDemo(mContext));
        }

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError(title, "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError(title, "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                if (!administrator.getAdministratorId().equals(""))
                    serializer = LibManager.addTag(serializer, 154, administrator.getAdministratorId());
                serializer = LibManager.addTag(serializer, 189, administrator.getFirstName());
                serializer = LibManager.addTag(serializer, 190, administrator.getLastName());
                serializer = LibManager.addTag(serializer, 191, administrator.getPhoneNumber());
                serializer = LibManager.addTag(serializer, 192, administrator.getEmailAddress().toLowerCase(Locale.getDefault()));
                if (!administrator.getPassword().equals(""))
                    serializer = LibManager.addTag(serializer, 193, SHA1Cipher.encryptPassword(administrator.getPassword()));

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError(title, "Exception - error occurred while creating xml file " + e);
            }

            String values = LibEntryControl.getContents(xml_file);

            // the request may hold the password hash, so only its size is logged
            LibLogging.writeLibLogError("Request " + title, "request length: " + values.length());
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Error Data: " + dataVerification, -6);

    }

    protected void requestAdministratorInfo(Administrator administrator) {

        if (administrator == null || mContext == null || mHandler == null)
            return;

        requestCmd = LibManager.getKeysLabel(27);
        String dataVerification = LibEntryControl.controlAdministratorInfoDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("Administrator Info", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("Administrator Info", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 154, administrator.getAdministratorId());

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("Administrator Info", "Exception - error occurred while creating xml file " + e);
            }

            String values = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Administrator Info", values);
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator Info - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "Administrator Info - Error Data: " + dataVerification, -6);

    }

    protected void requestAgentList(String administratorId) {

        if (mContext == null || mHandler == null)
            return;

        requestCmd = LibManager.getKeysLabel(29);
        String dataVerification = LibEntryControl.controlAgentListDataEntry(DemoModeManager.isUsingAsDemo(mContext));

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError("Agent List", "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError("Agent List", "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 154, administratorId);

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError("Agent List", "Exception - error occurred while creating xml file " + e);
            }

            String values = LibEntryControl.getContents(xml_file);

            LibLogging.writeLibLogError("Request Agent List", values);
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, "Agent List - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, "Agent List - Error Data: " + dataVerification, -6);

    }

    protected void requestAgentCreateEdit(String administratorId, Agent agent, boolean onlyPassword) {

        if (agent == null || mContext == null || mHandler == null)
            return;

        String title;
        String dataVerification;
        if (agent.getAgentId().equals("")) {
            title = "Agent Create";
            requestCmd = LibManager.getKeysLabel(28);
            dataVerification = LibEntryControl.controlAgentCreateDataEntry(DemoModeManager.isUsingAsDemo(mContext));
        } else {
            title = "Agent Edit";
            requestCmd = LibManager.getKeysLabel(30);
            dataVerification = LibEntryControl.controlAgentEditDataEntry(DemoModeManager.isUsingAsDemo(mContext));
        }

        if (dataVerification.equals("")) {

            File xml_file = null;
            try {
                xml_file = File.createTempFile("request.xml", null, mContext.getCacheDir());
            } catch (IOException e) {
                LibLogging.writeLibLogError(title, "IOException - exception in createNewFile() method " + e);
            }

            FileOutputStream fileos = null;
            try {
                fileos = new FileOutputStream(xml_file);
            } catch (FileNotFoundException e) {
                LibLogging.writeLibLogError(title, "FileNotFoundException - can't create FileOutputStream " + e);
            }

            XmlSerializer serializer = Xml.newSerializer();
            try {
                serializer.setOutput(fileos, "UTF-8");
                serializer.startDocument(null, null);
                serializer.startTag(null, requestCmd);

                serializer = LibManager.addTag(serializer, 154, administratorId);

                if (!agent.getAgentId().equals(""))
                    serializer = LibManager.addTag(serializer, 155, agent.getAgentId());
                if (!agent.getPassword().equals(""))
                    serializer = LibManager.addTag(serializer, 193, SHA1Cipher.encryptPassword(agent.getPassword()));
                if (!onlyPassword) {
                    serializer = LibManager.addTag(serializer, 186, agent.getDBA());
                    serializer = LibManager.addTag(serializer, 500, agent.getTaxId());
                    serializer = LibManager.addTag(serializer, 189, agent.getFirstName());
                    serializer = LibManager.addTag(serializer, 190, agent.getLastName());
                    serializer = LibManager.addTag(serializer, 501, agent.getSSN());
                    serializer = LibManager.addTag(serializer, 191, agent.getPhoneNumber());
                    serializer = LibManager.addTag(serializer, 192, agent.getEmailAddress().toLowerCase(Locale.getDefault()));
                    serializer = LibManager.addTag(serializer, 502, agent.getAddress().getPostalAddress());
                    serializer = LibManager.addTag(serializer, 503, agent.getAddress().getAptSuite());
                    serializer = LibManager.addTag(serializer, 504, agent.getAddress().getCity());
                    serializer = LibManager.addTag(serializer, 505, agent.getAddress().getZipCode());
                    serializer = LibManager.addTag(serializer, 506, agent.getAddress().getUsaState());
                    serializer = LibManager.addTag(serializer, 507, agent.getAccountName());
                    serializer = LibManager.addTag(serializer, 508, agent.getAccountType());
                    serializer = LibManager.addTag(serializer, 509, agent.getAccountRoutingNumber());
                    serializer = LibManager.addTag(serializer, 510, agent.getAccountNumber());
                    serializer = LibManager.addTag(serializer, 555, agent.getCardInfo().getCardHolderName());
                    serializer = LibManager.addTag(serializer, 556, agent.getCardInfo().getCardNumber());
                    serializer = LibManager.addTag(serializer, 557, agent.getCardInfo().getCardExpirationMonth());
                    serializer = LibManager.addTag(serializer, 558, agent.getCardInfo().getCardExpirationYear());
                    serializer = LibManager.addTag(serializer, 559, agent.getCardInfo().getCardCVVNumber());
                    serializer = LibManager.addTag(serializer, 560, agent.getCardInfo().getCardBillingZipCode());
                    serializer = LibManager.addTag(serializer, 511, agent.getRateMonthlyPayment());
                    serializer = LibManager.addTag(serializer, 512, agent.getRateVisaPercentage());
                    serializer = LibManager.addTag(serializer, 513, agent.getRateVisaAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 514, agent.getRateMasterCardPercentage());
                    serializer = LibManager.addTag(serializer, 515, agent.getRateMasterCardAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 516, agent.getRateDiscoverPercentage());
                    serializer = LibManager.addTag(serializer, 517, agent.getRateDiscoverAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 518, agent.getRateDinerPercentage());
                    serializer = LibManager.addTag(serializer, 519, agent.getRateDinerAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 520, agent.getRateAmericanExpressPercentage());
                    serializer = LibManager.addTag(serializer, 521, agent.getRateAmericanExpressAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 522, agent.getRateJCBPercentage());
                    serializer = LibManager.addTag(serializer, 523, agent.getRateJCBAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 524, agent.getRateLoyaltyCardPercentage());
                    serializer = LibManager.addTag(serializer, 525, agent.getRateLoyaltyCardAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 526, agent.getRateKeyedEntryCardPercentage());
                    serializer = LibManager.addTag(serializer, 527, agent.getRateKeyedEntryCardAdditionalAmount());
                    serializer = LibManager.addTag(serializer, 528, agent.getRateChargeBack());
                }

                serializer.endTag(null, requestCmd);
                serializer.endDocument();
                serializer.flush();
                fileos.close();
            } catch (Exception e) {
                LibLogging.writeLibLogError(title, "Exception - error occurred while creating xml file " + e);
            }

            String values = LibEntryControl.getContents(xml_file);

            // the request may hold card, account and SSN data, so only its size is logged
            LibLogging.writeLibLogError("Request " + title, "request length: " + values.length());
            if (!values.equals(""))
                addReqestToServer(values);
            else
                serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Request Error", -6);

            xml_file.delete();
        } else
            serverResponse.requestStartedOrFailed(requestCmd, false, title + " - Error Data: " + dataVerification, -6);

    }
}
