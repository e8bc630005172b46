// Stand-in for the PList parser library (com.longevitysoft.android.xml.plist), which no registry serves:
// a plist <array>.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSArray;

public class Array extends PListObject {

    Array(NSArray array) {
        super(array);
    }

    public int size() {
        return ((NSArray) object).count();
    }

    public PListObject get(int index) {
        return PListObject.of(((NSArray) object).objectAtIndex(index));
    }
}
