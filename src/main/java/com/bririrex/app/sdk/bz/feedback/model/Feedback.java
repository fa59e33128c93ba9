package com.bririrex.app.sdk.bz.feedback.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 意见反馈主题 and its messages.
 */
public class Feedback {
    public enum FEEDBACK_STATUS {
        OPEN, REPLIED, CLOSED
    }

    public long id;
    public int type;
    public FEEDBACK_STATUS status;
    public String feedbackDes;
    public Date feedbackDate;
    public String faqLink;
    public int msgCount;
    public User user;
    public List<FeedbackMsg> msgList = new ArrayList<>();

    /** Takes the server's state of this theme. */
    public void update(Feedback other) {
        status = other.status;
        faqLink = other.faqLink;
        msgCount = other.msgCount;
    }

    /** Adds a message, or replaces the one with the same id. */
    public void addMsg2MsgList(FeedbackMsg msg) {
        for (int i = 0; i < msgList.size(); i++) {
            if (msgList.get(i).id == msg.id) {
                msgList.set(i, msg);
                return;
            }
        }
        msgList.add(msg);
    }

    public void add2MsgList(List<FeedbackMsg> msgs) {
        for (FeedbackMsg msg : msgs) {
            addMsg2MsgList(msg);
        }
    }
}
