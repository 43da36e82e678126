/*
 * Generic contract for reporting an async result of type T or an error string.
 */
package io.dcloud.cigarette.utils;

/**
 * Callback机制
 */
public interface Callback<T> {
    void onSuccess(T result) ;
    void onFailure(String errorInfo);
}
