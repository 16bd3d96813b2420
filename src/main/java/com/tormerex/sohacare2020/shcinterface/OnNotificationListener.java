/*
 * Single-method callback that receives each pushed NotificationModel.
 */
package com.tormerex.sohacare2020.shcinterface;

import com.tormerex.sohacare2020.mqtt.notification.NotificationModel;

public interface OnNotificationListener {
    void onNotificationReceiver(NotificationModel model);
}
