/*
 * Tracks whether one item has ended or been cancelled, plus its creation time; the mark methods
 * only ever set their flag to true.
 */
package app.cysanor;

public class CysaNor {
    private boolean ended = false;
    private boolean cancelled = false;
    private long createTime = System.currentTimeMillis();

    public CysaNor() {
    }

    public CysaNor(boolean ended, boolean cancelled) {
        this.ended = ended;
        this.cancelled = cancelled;
    }

    public void markCancelled() {
        this.cancelled = true;
    }

    public boolean isCancelled() { return this.cancelled; }

    public boolean isEnded() {
        return this.ended;
    }

    /**
     * True from 300000 ms (five minutes) after construction, regardless of either flag.
     */
    public boolean isExpired() { return (System.currentTimeMillis() - this.createTime) >= 5*60*1000; }

    public void markEnded() { this.ended = true; }
}
