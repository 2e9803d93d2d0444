package com.aldelia.plugin;

/**
 * Carries the in-app purchase results to the game, through the one listener that the game sets.
 */
public class IAPWrapper {

    /** The game's end of the purchase results. */
    public interface IAPResultListener {
        /** ret 0: the products' JSON is in data; 1: failed, msg says why. */
        void onRequestResult(int ret, String msg, String data);

        /** ret 0: bought, 1: failed, 2: cancelled, 3: restored, 4: timed out; msg is the product or why. */
        void onPayResult(int ret, String msg);

        void onInitialized(boolean success);

        void onRestoreComplete(boolean success, String msg);
    }

    /**
     * One listener only; setListener replaces the previous one, and null stops delivery.
     */
    private static IAPResultListener sListener;

    public static void setListener(IAPResultListener listener) {
        sListener = listener;
    }

    /**
     * The adapter argument is not passed on. With no listener set, the result is dropped. Each
     * call reaches the game on the caller's thread.
     */
    public static void onRequestResult(InterfaceIAP adapter, int ret, String msg, String data) {
        if (sListener != null) {
            sListener.onRequestResult(ret, msg, data);
        }
    }

    public static void onPayResult(InterfaceIAP adapter, int ret, String msg) {
        if (sListener != null) {
            sListener.onPayResult(ret, msg);
        }
    }

    public static void onInitialized(boolean success) {
        if (sListener != null) {
            sListener.onInitialized(success);
        }
    }

    public static void onRestoreComplete(boolean success, String msg) {
        if (sListener != null) {
            sListener.onRestoreComplete(success, msg);
        }
    }
}
