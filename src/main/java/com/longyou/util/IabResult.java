/*
 * Carries the response code and message of one billing call; success means exactly code 0, so
 * every other code, including the negative local ones, counts as a failure.
 */
package com.longyou.util;

// 一次应用内结算调用的结果: 0 为成功
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
