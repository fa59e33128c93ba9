package task;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * AsyncTask that holds its owner (usually an activity) only weakly and hands its result to
 * onResult on the UI thread.
 */
public abstract class SafeAsyncTask<T> extends AsyncTask<Object, Object, Object> {
    private final WeakReference<T> owner;

    public SafeAsyncTask(T owner) {
        this.owner = new WeakReference<>(owner);
    }

    /**
     * The owner, or null once it has been collected.
     */
    protected T getOwner() {
        return owner.get();
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult(result);
    }

    protected abstract void onResult(Object result);
}
