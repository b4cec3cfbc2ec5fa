// Stand-in for Play Services' Task (play-services-tasks), which no reachable registry serves:
// an already completed task holding a result or the exception it failed with.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(error)) throw exceptionType.cast(error);
        if (error != null) throw new RuntimeException(error);
        return result;
    }
}
