package com.pelvaro.sdk.apputils.model;

import android.util.Xml;

import com.pelvaro.sdk.logging.api.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named policy values, read from and written as
 * {@code <policies><policy name="Name">value</policy>...</policies>}.
 */
public class Policies
{
    private static final Logger logger = Logger.getLogger("Policies");

    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * Adds the policies of the XML to this set; a name already present takes the new value.
     * Malformed XML is logged and leaves the policies read before the fault.
     */
    public synchronized void parse(String xml)
    {
        if (xml == null)
        {
            return;
        }
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG && "policy".equals(parser.getName()))
                {
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.nextText();
                    if (name != null)
                    {
                        values.put(name, value);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to parse policies", e);
        }
    }

    /**
     * @return the value, or null when the policy is not set
     */
    public synchronized String getPolicyValue(String name)
    {
        return values.get(name);
    }

    public synchronized void setPolicyValue(String name, String value)
    {
        values.put(name, value);
    }

    public synchronized HashMap<String, String> getPoliciesHashMap()
    {
        return new HashMap<>(values);
    }

    /**
     * @return the policies as UTF-8 XML, in the form parse reads
     */
    public synchronized byte[] getPoliciesXml()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, StandardCharsets.UTF_8.name());
            serializer.startDocument(StandardCharsets.UTF_8.name(), null);
            serializer.startTag(null, "policies");
            for (Map.Entry<String, String> policy : values.entrySet())
            {
                serializer.startTag(null, "policy");
                serializer.attribute(null, "name", policy.getKey());
                serializer.text(policy.getValue() == null ? "" : policy.getValue());
                serializer.endTag(null, "policy");
            }
            serializer.endTag(null, "policies");
            serializer.endDocument();
        }
        catch (IOException e)
        {
            logger.error("Failed to write policies", e);
        }
        return out.toByteArray();
    }
}
