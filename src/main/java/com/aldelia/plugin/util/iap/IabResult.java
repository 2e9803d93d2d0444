package com.aldelia.plugin.util.iap;

/** The outcome of a billing operation: Google Play's response code, or one of IabHelper's own. */
public class IabResult {
    private final int mResponse;
    private final String mOperation;

    public IabResult(int response, String operation) {
        mResponse = response;
        mOperation = operation;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        // e.g. "Purchase failed, response -1003" for a signature that did not verify.
        return mOperation + (isSuccess() ? " succeeded" : " failed, response " + mResponse);
    }

    public boolean isSuccess() {
        // Only 0 is success; every other code, whether Google Play's or the helper's, is a
        // failure.
        return mResponse == IabHelper.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
