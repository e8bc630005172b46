// Stand-in for the PList parser library (com.longevitysoft.android.xml.plist), which no registry serves:
// the members that the project calls, handing the parsing to the served dd-plist.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /**
     * Parses the stream into the handler's PList; a stream that is not a plist gives an IOException.
     */
    public void parse(InputStream is) throws IOException {
        try {
            handler.setPlist(new PList(PropertyListParser.parse(is)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
