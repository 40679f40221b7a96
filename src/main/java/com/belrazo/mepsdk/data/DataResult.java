/*
 * An immutable value that pairs a request state with its data or error code. It can only be built
 * through the three factory methods, because the constructor is private.
 */
package com.belrazo.mepsdk.data;

/** One state of a request, as LiveData hands it out: under way, done with data, or failed with a code. */
public class DataResult<T> {
    public enum State { REQUESTING, COMPLETED, FAILED }

    private final State state;
    private final T data;
    private final int errorCode;

    private DataResult(State state, T data, int errorCode) {
        this.state = state;
        this.data = data;
        this.errorCode = errorCode;
    }

    public static <T> DataResult<T> requesting() {
        // Requesting and completed results hold error code 0, so getErrorCode means something only
        // when the state is FAILED; requesting and failed results carry null data.
        return new DataResult<>(State.REQUESTING, null, 0);
    }

    public static <T> DataResult<T> completed(T data) {
        return new DataResult<>(State.COMPLETED, data, 0);
    }

    public static <T> DataResult<T> failed(int errorCode) {
        return new DataResult<>(State.FAILED, null, errorCode);
    }

    public State getState() {
        return state;
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
