/*
 * Callback that receives each new chat message model; ListChatGmFragment implements it.
 */
package com.tormerex.sohacare2020.shcinterface;

import com.tormerex.sohacare2020.mqtt.chat.model.message.NewMessageModel;

public interface OnNewMessageListener {
    void onNewMessageReceiver(NewMessageModel model);
}
