// Stand-in for the meeting media engine's error type (com.belrazo.meetsdk.MeetError).
package com.belrazo.meetsdk;

public class MeetError {
    private final int code;
    private final String message;

    public MeetError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
