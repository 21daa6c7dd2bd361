package com.welvatia;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A VAST document read from its XML text; document stays null when the text is not XML.
 */
public class VastXml {

    public Document document;

    public void load(String xml, Runnable onLoaded) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Logger2.logErrorException(e);
            document = null;
        }
        onLoaded.run();
    }
}
