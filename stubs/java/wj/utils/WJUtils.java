// Stand-in for the game engine's C++ side (wj.utils.WJUtils), a host program that isn't here:
// it logs each message and keeps it, so that a run can show what the game received.
package wj.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WJUtils {
    private static final List<String> MESSAGES = new ArrayList<>();

    public static synchronized void sendMessageToCpp(int what, String msg) {
        Log.i("WJUtils", "to C++: " + what + " " + msg);
        MESSAGES.add(what + " " + msg);
    }

    /**
     * The messages received so far, each as "what msg".
     */
    public static synchronized List<String> getMessages() {
        return new ArrayList<>(MESSAGES);
    }
}
