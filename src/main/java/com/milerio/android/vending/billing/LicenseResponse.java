package com.milerio.android.vending.billing;

/**
 * The state of an activation: how far the exchange with the activation server got, and the
 * activation code it was made with.
 */
public interface LicenseResponse {

    /** How far the exchange with the activation server got */
    enum ConnectionStatus {
        /** No request was made */
        NoConnection,
        /** The request was sent, no response came back */
        RequestSent,
        /** A response came back, but it was no license */
        ResponseReceived,
        /** A license came back */
        ResponseValid
    }

    ConnectionStatus getActivationState();

    /**
     * @return the activation code, or null if there is none
     */
    String getActivationCode();
}
