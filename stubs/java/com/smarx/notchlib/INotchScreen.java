// Stand-in for the notch-screen library com.smarx.notchlib, which is in no reachable registry.
// Only the members the app calls are here.
package com.smarx.notchlib;

import android.graphics.Rect;

import java.util.List;

public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    /**
     * Whether the screen has a notch and, if so, the notch areas in window pixels.
     */
    class NotchScreenInfo {
        public boolean hasNotch = false;
        public List<Rect> notchRects;
    }
}
