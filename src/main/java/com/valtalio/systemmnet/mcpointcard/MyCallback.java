package com.valtalio.systemmnet.mcpointcard;

/**
 * Hands the result of a request on to the screen that asked for it.
 */
public interface MyCallback {
    /**
     * object is untyped. The receiver must know which reply type its request returns.
     */
    void onSuccess(Object object);

    void onError(String errMsg);
}
