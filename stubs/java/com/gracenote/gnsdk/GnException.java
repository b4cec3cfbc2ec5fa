// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnException extends Exception {
    public GnException(String message) {
        super(message);
    }
}
