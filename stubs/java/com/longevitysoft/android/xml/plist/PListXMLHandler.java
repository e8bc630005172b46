// Stand-in for the PList parser library (com.longevitysoft.android.xml.plist), which no registry serves:
// holds what PListXMLParser parsed.
package com.longevitysoft.android.xml.plist;

public class PListXMLHandler {
    private PList plist;

    public PList getPlist() {
        return plist;
    }

    void setPlist(PList plist) {
        this.plist = plist;
    }
}
