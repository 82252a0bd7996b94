/*
 * Checked exception that HttpRequest throws when the request status says the network is
 * unavailable.
 */
package com.miui.yellowpage.base.exception;

public class NetworkErrorException extends Exception {
    public NetworkErrorException(String message) {
        super(message);
    }

}
