/*
 * Callback pair for an asynchronous result: onSuccess carries the mapped data and onFail carries a
 * message text.
 */
package com.tormerex.sohacare2020;

public interface DataCallback<T> {
    void onSuccess(T data);

    void onFail(String message);
}
