/*
 * Body of a sent push: a status and a message text, parsed by Gson.
 */
package com.tormerex.sohacare2020.mqtt.chat.model.message;

public class MessageSentStatusResponse {
    public String status;
    public String message;
}
