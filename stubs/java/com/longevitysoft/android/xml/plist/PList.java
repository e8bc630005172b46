// Stand-in for the PList parser library (com.longevitysoft.android.xml.plist), which no registry serves:
// a parsed plist document.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSObject;
import com.longevitysoft.android.xml.plist.domain.PListObject;

public class PList {
    private final PListObject root;

    PList(NSObject root) {
        this.root = PListObject.of(root);
    }

    public PListObject getRootElement() {
        return root;
    }
}
