package task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Background task that holds its owner weakly in activityRef: doInBackground runs on a pool
 * thread, then onPostExecute on the UI thread. Unlike AsyncTask, one task may be executed again.
 */
public abstract class WeakAsyncTask<T, P, R> {
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected final WeakReference<T> activityRef;

    public WeakAsyncTask(T owner) {
        activityRef = new WeakReference<>(owner);
    }

    protected abstract R doInBackground(P param);

    protected void onPostExecute(R result) {
    }

    public void execute() {
        execute(null);
    }

    public void execute(final P param) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final R result = doInBackground(param);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
