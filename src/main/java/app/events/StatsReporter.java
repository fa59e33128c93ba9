package app.events;

/**
 * Receives start, progress, finish, error, pause and recorded actions, keyed by url or tag.
 */
public interface StatsReporter {
    public void onFinish(String tag);
    public void onProgress(String url, int totalCount, long allProgress, long capacity, Object o);

    public void onEvent(String url, int result, Object o);

    void onRecord(String action, String content, String extra);

    public boolean isEnabled();

    public void onPause(String url);

    public void onError(String url);

    public void onStart(String url);
}
