/*
 * Checked exception that HttpRequest throws when the request status reports a server error.
 */
package com.miui.yellowpage.base.exception;

public class ServerErrorException extends Exception {

    public ServerErrorException(String message) {
        super(message);
    }

}
