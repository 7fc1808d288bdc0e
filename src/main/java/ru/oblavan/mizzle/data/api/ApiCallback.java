/*
 * Receives one asynchronous API result: either a decoded value or an ApiException.
 */
package ru.oblavan.mizzle.data.api;

public interface ApiCallback<T> {
    void onSuccess(T value);

    void onFailure(ApiException error);
}
