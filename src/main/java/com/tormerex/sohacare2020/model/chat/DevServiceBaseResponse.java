/*
 * Common envelope of dev service replies: ChatApi counts status "success" as success and otherwise
 * reports message, while data's type is fixed per call.
 */
package com.tormerex.sohacare2020.model.chat;

public class DevServiceBaseResponse<T> {
    private String status;
    private String message;
    private T data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
