/*
 * Keeps a static handle to the connected accessibility service so other code can lock the screen
 * without holding a reference: onServiceConnected sets it, onUnbind and onDestroy clear it, and
 * turnOffScreen reads it.
 */
package com.taltavel.tv;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's own accessibility service. While the system keeps it connected, turnOffScreen locks the
 * screen through the global lock action.
 */
public class TaltavelAccessibilityService extends AccessibilityService {

    private static TaltavelAccessibilityService instance;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(android.content.Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    /**
     * False when the service is not connected, else whether the lock action was performed.
     */
    public static boolean turnOffScreen() {
        // Read once into a local so that a clear from onUnbind or onDestroy between the null check
        // and the call cannot cause a null dereference.
        TaltavelAccessibilityService service = instance;
        return service != null && service.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
    }
}
