package com.elvero.lib.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elvero.lib.v2.data.Agent;
import java.io.IOException;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each translate method parses one XML reply, then either posts a bundle to mHandler or reports
 * failure through requestStartedOrFailed. mHandler must be non-null whenever a reply parses
 * successfully.
 */
public class ServerResponse {
    private Handler mHandler;

    // Parses a list of agents; each agent element starts a new Agent that is added when the element closes.
    protected void translateAgentList(String cmdId, String xml) {
        ArrayList<Agent> agentList = new ArrayList<>();
        Agent agent = null;
        // Stays -1 unless the reply carries a code element whose text parses as an integer.
        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName() is null for TEXT and document events, so name is only dereferenced in
                // the tag branches.
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Resetting here makes an empty element such as <tag/> yield "" instead of
                        // the text of the previous element.
                        value = "";
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(401))) {
                            // A fresh Agent per agent element, so the field setters below fill the
                            // agent currently open.
                            agent = new Agent();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(401))) {
                            // The agent is added only on its own closing tag, so an agent element
                            // cut off by a parse error is never listed.
                            agentList.add(agent);
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(155))) {
                            agent.setAgentId(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(186))) {
                            agent.setDBA(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(189))) {
                            agent.setFirstName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(190))) {
                            agent.setLastName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            // Non-numeric or empty text leaves code at its previous value, -1 by
                            // default.
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {
                                // do nothing
                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                event = parser.next();
            }

        } catch (IOException exception) {
            // A parse error stops the loop, but whatever was collected so far still goes through
            // the outcome logic below.
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        // message and code are put even when no agents were found, so the success message always
        // carries both keys.
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        // Success needs at least one agent. A reply with only a message and code takes the failure
        // path.
        if (agentList != null && agentList.size() > 0) {
            bundle.putParcelableArrayList("agentList", agentList);

            Message msg = mHandler.obtainMessage(75);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            // The server's own message and code are preferred. "Parsing Error" with -11 is used
            // only when the reply had no message text.
            if (message != null && !message.equals("")) {
                requestStartedOrFailed(cmdId, false, message, code);
            } else {
                requestStartedOrFailed(cmdId, false, "Parsing Error", -11);
            }
        }
    }

    /**
     * Parses a single agent's details into one Agent. Success is decided only by whether an agent
     * id was read.
     */
    protected void translateAgentInfo(String cmdId, String xml) {
        // Created up front, so agent is never null below and fields outside any wrapper element
        // are still applied.
        Agent agent = new Agent();
        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    // Unlike the other methods this loop advances with nextToken(), which also
                    // reports comments, entity references and whitespace tokens. Those fall to
                    // default and leave value as it was.
                    case XmlPullParser.START_TAG:
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(155))) {
                            agent.setAgentId(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(186))) {
                            agent.setDBA(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(500))) {
                            agent.setTaxId(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(189))) {
                            agent.setFirstName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(190))) {
                            agent.setLastName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(501))) {
                            agent.setSSN(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(502))) {
                            // Address and card fields are written through getAddress() and
                            // getCardInfo() on the same Agent.
                            agent.getAddress().setPostalAddress(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(503))) {
                            agent.getAddress().setAptSuite(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(504))) {
                            agent.getAddress().setCity(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(505))) {
                            agent.getAddress().setZipCode(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(506))) {
                            agent.getAddress().setUsaState(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(538))) {
                            agent.setActive(LibEntryControl.reverseBoolean(value));

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(539))) {
                            try {
                                // Each numeric field is parsed with Integer.parseInt. Empty or
                                // non-numeric text throws, is swallowed, and the field keeps
                                // whatever value it already held.
                                agent.setDeactivationLevel(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(191))) {
                            agent.setPhoneNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(192))) {
                            agent.setEmailAddress(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(507))) {
                            agent.setAccountName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(508))) {
                            try {
                                agent.setAccountType(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(509))) {
                            agent.setAccountRoutingNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(510))) {
                            agent.setAccountNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(555))) {
                            agent.getCardInfo().setCardHolderName(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(556))) {
                            agent.getCardInfo().setCardNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(557))) {
                            try {
                                agent.getCardInfo().setCardExpirationMonth(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(558))) {
                            try {
                                agent.getCardInfo().setCardExpirationYear(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }
                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(559))) {
                            agent.getCardInfo().setCardCVVNumber(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(560))) {
                            agent.getCardInfo().setCardBillingZipCode(value);

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(511))) {
                            try {
                                // Rates are read as whole integers. Text "275" sets 275, while
                                // "2.75" fails parseInt and leaves the rate unchanged.
                                agent.setRateMonthlyPayment(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(512))) {
                            try {
                                agent.setRateVisaPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(513))) {
                            try {
                                agent.setRateVisaAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(514))) {
                            try {
                                agent.setRateMasterCardPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(515))) {
                            try {
                                agent.setRateMasterCardAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(516))) {
                            try {
                                agent.setRateDiscoverPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(517))) {
                            try {
                                agent.setRateDiscoverAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(518))) {
                            try {
                                agent.setRateDinerPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(519))) {
                            try {
                                agent.setRateDinerAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(520))) {
                            try {
                                agent.setRateAmericanExpressPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(521))) {
                            try {
                                agent.setRateAmericanExpressAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(522))) {
                            try {
                                agent.setRateJCBPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(523))) {
                            try {
                                agent.setRateJCBAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(524))) {
                            try {
                                agent.setRateLoyaltyCardPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(525))) {
                            try {
                                agent.setRateLoyaltyCardAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(526))) {
                            try {
                                agent.setRateKeyedEntryCardPercentage(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(527))) {
                            try {
                                agent.setRateKeyedEntryCardAdditionalAmount(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(528))) {
                            try {
                                agent.setRateChargeBack(Integer.parseInt(value));
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {
                                // do nothing
                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                // Same role as parser.next() in the other methods, but with finer-grained token
                // reporting.
                event = parser.nextToken();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        // An empty agent id counts as failure even if other fields were filled.
        if (agent != null && !agent.getAgentId().equals("")) {
            bundle.putParcelable("agent", agent);

            Message msg = mHandler.obtainMessage(78);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            // The failure path reports a fixed text with code 0 and does not pass on the server's
            // message or code.
            requestStartedOrFailed(cmdId, false, "Info unsuccessful", 0);
        }
    }

    /**
     * Handles the reply to an agent edit. Only the response element decides success.
     */
    protected void translateAgentEdit(String cmdId, String xml) {
        String response = "";
        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // Whatever text the response element holds is kept verbatim, with no
                        // trimming.
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(144))) {
                            response = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {

                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                event = parser.next();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        // Case-insensitive, so "updated" or "UPDATED" also count as success. Any other text, or a
        // missing element, fails.
        if (response.equalsIgnoreCase("Updated")) {
            // arg1 and arg2 are set to -1 explicitly; only the bundle carries data.
            Message msg = mHandler.obtainMessage(81, -1, -1);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            // As with the agent info reply, failure reports a fixed text with code 0 rather than
            // the server's message or code.
            requestStartedOrFailed(cmdId, false, "Edit unsuccessful", 0);
        }
    }

    /**
     * Handles the reply to a merchant create request. A non-empty merchant id is the only success
     * condition.
     */
    protected void translateMerchantCreate(String cmdId, String xml) {
        String merchantId = "";
        String userId = "";
        String terminalId = "";
        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(156))) {
                            merchantId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(157))) {
                            userId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(159))) {
                            terminalId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {
                                // do nothing
                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                event = parser.next();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        // userId and terminalId are put even when absent from the reply, in which case they are
        // "".
        if (merchantId != null && !merchantId.equals("")) {
            bundle.putString("merchantId", merchantId);
            bundle.putString("userId", userId);
            bundle.putString("terminalId", terminalId);

            // Same bundle layout as translateMerchantSignUp; the two differ only in the message
            // what value, 92 here and 95 there.
            Message msg = mHandler.obtainMessage(92);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            // Same fallback order as the agent list: the server message and code first, then
            // "Parsing Error" with -11.
            if (message != null && !message.equals("")) {
                requestStartedOrFailed(cmdId, false, message, code);
            } else {
                requestStartedOrFailed(cmdId, false, "Parsing Error", -11);
            }
        }
    }

    /**
     * Parses the same fields as translateMerchantCreate. Success again requires a non-empty
     * merchant id.
     */
    protected void translateMerchantSignUp(String cmdId, String xml) {
        String merchantId = "";
        String userId = "";
        String terminalId = "";

        int code = -1;
        String message = "";
        String value = "";

        XmlPullParser parser = LibManager.getParser(xml);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        value = "";
                        break;
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase(LibManager.getKeysLabel(156))) {
                            merchantId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(157))) {
                            userId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(159))) {
                            terminalId = value;

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(146))) {
                            try {
                                code = Integer.valueOf(value);
                            } catch (Exception ex) {
                                // do nothing
                            }

                        } else if (name.equalsIgnoreCase(LibManager.getKeysLabel(145))) {
                            message = value;

                        }
                        break;
                    default:
                        break;
                }

                // A TEXT event between two closing tags overwrites value. A parent element's close
                // therefore sees its last child's text or the whitespace after it, but this method
                // stores no parent elements.
                event = parser.next();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putInt("code", code);

        // merchantId starts as "" and is only reassigned from getText(), so an empty id means the
        // element was missing or blank.
        if (merchantId != null && !merchantId.equals("")) {
            bundle.putString("merchantId", merchantId);
            bundle.putString("userId", userId);
            bundle.putString("terminalId", terminalId);

            Message msg = mHandler.obtainMessage(95);
            msg.setData(bundle);
            msg.sendToTarget();

        } else {
            // The server's message and code are forwarded when present, otherwise "Parsing Error"
            // with -11.
            if (message != null && !message.equals("")) {
                requestStartedOrFailed(cmdId, false, message, code);
            } else {
                requestStartedOrFailed(cmdId, false, "Parsing Error", -11);
            }
        }
    }
}
