/*
 * Receives a repository result: a cached value, a fresh value, or an ApiException.
 */
package ru.oblavan.mizzle.data.repository;

import ru.oblavan.mizzle.data.api.ApiException;

public interface RepositoryCallback<T> {
    void onCached(T value);
    void onSuccess(T value);
    void onFailure(ApiException error);
}
