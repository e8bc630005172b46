// Stand-in for the PList parser library (com.longevitysoft.android.xml.plist), which no registry serves:
// a plist <dict>.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSDictionary;

public class Dict extends PListObject {

    Dict(NSDictionary dict) {
        super(dict);
    }

    /**
     * @return the value under the key, or null when the dict has no such key
     */
    public PListObject getConfiguration(java.lang.String key) {
        return PListObject.of(((NSDictionary) object).objectForKey(key));
    }
}
