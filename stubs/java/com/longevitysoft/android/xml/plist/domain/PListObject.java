// Stand-in for the PList parser library (com.longevitysoft.android.xml.plist), which no registry serves:
// one plist element over dd-plist's NSObject.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class PListObject {
    final NSObject object;

    PListObject(NSObject object) {
        this.object = object;
    }

    public static PListObject of(NSObject object) {
        if (object instanceof NSArray) {
            return new Array((NSArray) object);
        }
        if (object instanceof NSDictionary) {
            return new Dict((NSDictionary) object);
        }
        return object == null ? null : new PListObject(object);
    }

    /**
     * A leaf's value as text, such as a string's content or an integer's digits.
     */
    public java.lang.String getValue() {
        return java.lang.String.valueOf(object.toJavaObject());
    }
}
