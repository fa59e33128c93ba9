/*
 * Stores feedback themes as rows behind a content-provider URI and reads them back as Feedback
 * objects, each filled with its messages through a FeedbackMsgDao built with the same context.
 * readList is the shared reader used by both query methods. For each row it resolves the user by
 * login name through the account service's user DAO, then loads that theme's messages by its
 * feedbackId. insert writes every column and assigns an id when none is set, while update rewrites
 * only status, faqLink and msgCount. getNewAddColumns lists the column names and SQL types that
 * readList and insert rely on.
 */
package app.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import app.core.AppServices;
import app.param.ParamPair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 单条意见反馈主题dao
 */
public class FeedbackDao extends BaseProvider<Feedback> {
    /**
     * Every query, insert and update in this class targets this URI, which is the provider's base
     * content URI with a "feedback" path segment appended.
     */
    public static final Uri feedbackUri = DdpContract.contentUri.buildUpon().appendPath("feedback").build();
    
    /**
     * Used only by readList to attach each theme's messages, so every theme that is read costs one
     * extra message query.
     */
    private FeedbackMsgDao msgDao;

    public FeedbackDao(Context parent) {
        super(parent);
        msgDao = new FeedbackMsgDao(parent);
    }

    /**
     * A null cursor yields an empty list. Otherwise every row is consumed and the cursor is closed
     * here, so callers must not reuse it. The column names read below must match those listed in
     * getNewAddColumns.
     */
    private List<Feedback> readList(Cursor cr) {
        List<Feedback> result = new ArrayList<Feedback>();
        if (null != cr) {
            while (cr.moveToNext()) {
                Feedback feedback = new Feedback();
                feedback.type = cr.getInt(cr.getColumnIndex("type"));
                long userId = cr.getLong(cr.getColumnIndex("userId"));
                String loginName = cr.getString(cr.getColumnIndex("userLoginName"));
                // A null login name skips the lookup entirely, and a lookup that returns null also
                // falls through to the fallback below.
                if(loginName != null) {
                    feedback.user = AppServices.getInstance().accountService.userDao.queryByLoginName(loginName);
                }
                // The fallback User carries only the stored userId. When the lookup succeeds, the
                // looked-up user's own id is kept and the stored userId is not applied.
                if(feedback.user == null) {
                    feedback.user = new User();
                    feedback.user.id = userId;
                }
                feedback.id = cr.getLong(cr.getColumnIndex("feedbackId"));
                feedback.feedbackDes = cr.getString(cr.getColumnIndex("feedbackDes"));
                // The column holds epoch milliseconds, written by insert from
                // feedbackDate.getTime().
                feedback.feedbackDate = new Date(cr.getLong(cr.getColumnIndex("msgCommitTime")));
                // Status is stored as the enum constant's name. Enum.valueOf throws on an unknown
                // name and on null, which aborts the whole read.
                feedback.status = Feedback.FEEDBACK_STATUS.valueOf(cr.getString(cr.getColumnIndex("status")));
                feedback.faqLink = cr.getString(cr.getColumnIndex("faqLink"));
                feedback.msgCount = cr.getInt(cr.getColumnIndex("msgCount"));
                //填充交互信息
                feedback.add2MsgList(msgDao.queryByThemeId(feedback.id));
                result.add(feedback);
            }
            cr.close();
        }
        return result;
    }

    public static List<ParamPair> getNewAddColumns() {
        List<ParamPair> columns = new ArrayList<ParamPair>();
        columns.add(new ParamPair("userId", "BIGINT", null));
        columns.add(new ParamPair("feedbackId", "BIGINT", null));
        columns.add(new ParamPair("type", "TINYINT", null));
        columns.add(new ParamPair("feedbackDes", "VARCHAR", null));
        columns.add(new ParamPair("msgCommitTime", "BIGINT", null));
        columns.add(new ParamPair("status", "VARCHAR", null));
        columns.add(new ParamPair("faqLink", "VARCHAR", null));
        columns.add(new ParamPair("msgCount", "TINYINT", null));
        columns.add(new ParamPair("userLoginName", "VARCHAR", null));
        return columns;
    }
    
    /**
     * Results are sorted by _id descending, so if several rows share a feedbackId, the most
     * recently inserted one is returned. Returns null when there is no match.
     */
    public Feedback queryByFeedbackId(long feedBackId){
        Cursor cr = mContext.getContentResolver().query(feedbackUri, null, "feedbackId=?", new String[] { String.valueOf(feedBackId)},
                "_id desc");
        List<Feedback> rets = readList(cr);

        if (rets.size() > 0) {
            return rets.get(0);
        }
        return null;
    }

    @Override
    public void insert(Feedback item) {
        ContentValues values = new ContentValues();
        long max = 0;
        // An id of 0 means unset. For example, if queryMaxRowid returns 7, the item gets id 8. The
        // caller's object is changed in place, so the caller sees the assigned id afterwards.
        if (item.id == 0) {
            max = queryMaxRowid(feedbackUri) + 1;
            item.id = max;
        }
        
        // A null user is stored as id 0 with a null login name, and readList then rebuilds it as a
        // bare User with id 0.
        values.put("userId", item.user != null ? item.user.id : 0L);
        values.put("userLoginName", item.user != null ? item.user.loginName : null);
        values.put("feedbackId", item.id);
        values.put("type", item.type);
        values.put("feedbackDes", item.feedbackDes);
        // feedbackDate and status must be non-null here, or insert throws before anything is
        // written.
        values.put("msgCommitTime", item.feedbackDate.getTime());
        values.put("status", item.status.name());
        values.put("faqLink", item.faqLink);
        values.put("msgCount", (long) item.msgCount);
        mContext.getContentResolver().insert(feedbackUri, values);
    }

    @Override
    public int update(Feedback item) {
        ContentValues values = new ContentValues();
        // Only these three columns change, and rows are matched by feedbackId. The method returns
        // the number of rows the resolver reports as updated.
        values.put("status", item.status.name());
        values.put("faqLink", item.faqLink);
        values.put("msgCount", (long) item.msgCount);
        return mContext.getContentResolver().update(feedbackUri, values, "feedbackId=?", new String[] { String.valueOf(item.id) });
    }

    @Override
    public List<Feedback> queryAll() {
        // With no selection and no sort order, the row order is whatever the provider returns by
        // default.
        Cursor cr = mContext.getContentResolver().query(feedbackUri, null, null, null, null);
        return readList(cr);
    }

}
