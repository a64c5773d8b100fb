package com.pelrerex.sdk.interfs;

import com.pelrerex.sdk.manager.CallbackData;

/**
 * Receives the result of a request. The callback type of the data tells which request it answers.
 */
public interface IResultCallback {

	void onResultCallback(CallbackData callbackData);
}
