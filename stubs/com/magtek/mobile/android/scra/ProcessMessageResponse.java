/*
 * Stand-in for the MagTek SCRA SDK (com.magtek.mobile.android.scra), a vendor device SDK that is
 * not served: only the members com.elvero.ElveRoReader uses.
 */
package com.magtek.mobile.android.scra;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Vector;

/**
 * A configuration service reply, read by MagTekSCRA.getConfigurationResponse from this XML:
 *
 * <pre>
 * &lt;ProcessMessageResponse&gt;
 *   &lt;StatusCode&gt;&lt;Number&gt;0&lt;/Number&gt;&lt;Description&gt;OK&lt;/Description&gt;&lt;Version&gt;1&lt;/Version&gt;&lt;/StatusCode&gt;
 *   &lt;SCRAConfiguration&gt;
 *     &lt;DeviceInfo&gt;&lt;Platform&gt;Android&lt;/Platform&gt;&lt;Model&gt;XT910&lt;/Model&gt;...&lt;/DeviceInfo&gt;
 *     &lt;ReaderType&gt;&lt;Name&gt;...&lt;/Name&gt;...&lt;/ReaderType&gt;
 *     &lt;StatusCode&gt;...&lt;/StatusCode&gt;
 *     &lt;ConfigParam&gt;&lt;Name&gt;INPUT_SAMPLE_RATE_IN_HZ&lt;/Name&gt;&lt;Type&gt;int&lt;/Type&gt;&lt;Value&gt;48000&lt;/Value&gt;&lt;/ConfigParam&gt;
 *   &lt;/SCRAConfiguration&gt;
 * &lt;/ProcessMessageResponse&gt;
 * </pre>
 *
 * DeviceInfo, ReaderType and StatusCode children are named as the property names of their
 * classes. Unknown elements are skipped.
 */
public class ProcessMessageResponse {

    /**
     * Properties by index: 0 Number, 1 Description, 2 Version.
     */
    public static class StatusCode {
        public int Number = 0;
        public String Description = "";
        public String Version = "";

        public String getProperty(int index) {
            switch (index) {
                case 0:
                    return String.valueOf(Number);
                case 1:
                    return Description;
                case 2:
                    return Version;
                default:
                    return "";
            }
        }
    }

    public static class ResponsePayload {
        public StatusCode StatusCode = new StatusCode();
        public Vector<SCRAConfiguration> SCRAConfigurations = new Vector<SCRAConfiguration>();
    }

    public ResponsePayload Payload = new ResponsePayload();

    /**
     * Returns null when the text is not a ProcessMessageResponse document.
     */
    static ProcessMessageResponse parse(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            ProcessMessageResponse response = null;
            SCRAConfiguration config = null;
            ConfigParam param = null;
            // the element whose children are being read: StatusCode, DeviceInfo, ReaderType or
            // ConfigParam
            String group = null;
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    if (response == null) {
                        if (!name.equals("ProcessMessageResponse")) {
                            return null;
                        }
                        response = new ProcessMessageResponse();
                    } else if (name.equals("SCRAConfiguration")) {
                        config = new SCRAConfiguration();
                    } else if (name.equals("ConfigParam")) {
                        param = new ConfigParam();
                        group = name;
                    } else if (name.equals("StatusCode") || name.equals("DeviceInfo") || name.equals("ReaderType")) {
                        group = name;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if (name.equals("SCRAConfiguration")) {
                        response.Payload.SCRAConfigurations.add(config);
                        config = null;
                    } else if (name.equals("ConfigParam")) {
                        if (config != null) {
                            config.ConfigParams.add(param);
                        }
                        param = null;
                        group = null;
                    } else if (name.equals("StatusCode") || name.equals("DeviceInfo") || name.equals("ReaderType")) {
                        group = null;
                    } else if ("ConfigParam".equals(group)) {
                        if (name.equals("Name")) {
                            param.Name = text;
                        } else if (name.equals("Type")) {
                            param.Type = text;
                        } else if (name.equals("Value")) {
                            param.Value = text;
                        }
                    } else if ("StatusCode".equals(group)) {
                        StatusCode status = config != null ? config.StatusCode : response.Payload.StatusCode;
                        if (name.equals("Number")) {
                            status.Number = Integer.parseInt(text);
                        } else if (name.equals("Description")) {
                            status.Description = text;
                        } else if (name.equals("Version")) {
                            status.Version = text;
                        }
                    } else if ("DeviceInfo".equals(group) && config != null) {
                        int index = indexOf(SCRAConfigurationDeviceInfo.NAMES, name);
                        if (index >= 0) {
                            config.DeviceInfo.setProperty(index, text);
                        }
                    } else if ("ReaderType".equals(group) && config != null) {
                        int index = indexOf(SCRAConfiguration.ReaderTypeInfo.NAMES, name);
                        if (index >= 0) {
                            config.ReaderType.setProperty(index, text);
                        }
                    }
                }
            }
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
