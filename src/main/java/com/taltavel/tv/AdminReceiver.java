/*
 * Marks the app as a device admin receiver, with no behaviour overridden.
 */
package com.taltavel.tv;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}
