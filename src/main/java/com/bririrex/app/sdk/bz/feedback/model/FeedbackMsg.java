package com.bririrex.app.sdk.bz.feedback.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

/**
 * 意见反馈交互消息; messages sort by commit time.
 */
public class FeedbackMsg implements Comparable<FeedbackMsg> {
    public long id;
    public long feedbackId;
    public String msg;
    public long commitDate;
    public boolean isNew;
    public User user;
    public User replyToUser;

    @Override
    public int compareTo(FeedbackMsg other) {
        return Long.compare(commitDate, other.commitDate);
    }

    @Override
    public String toString() {
        return "FeedbackMsg [id=" + id + ", feedbackId=" + feedbackId + ", msg=" + msg
                + ", commitDate=" + commitDate + ", isNew=" + isNew + "]";
    }
}
