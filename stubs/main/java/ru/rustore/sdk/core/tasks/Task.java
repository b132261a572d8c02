/*
 * Stand-in for the RuStore SDK's Task (no registry serves the SDK): a task that has already
 * succeeded with its result. Success listeners run at once; failure listeners never run.
 */
package ru.rustore.sdk.core.tasks;

public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Throwable throwable); }

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
