/*
 * Stores the messages of feedback themes behind a separate content-provider URI, where themeId
 * holds the owning Feedback id and msgId identifies the message. readList maps each row to a
 * FeedbackMsg. It resolves the author by login name, gives the reply target only its id, and turns
 * the integer msgIsNew flag into a boolean. insert assigns an id when none is set and writes every
 * column, while update changes only the new-message flag. FeedbackDao calls queryByThemeId to fill
 * each theme it reads.
 */
package app.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;
import com.bririrex.app.sdk.utils.VLog;

import app.core.AppServices;
import app.param.ParamPair;

import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈交互dao
 */
public class FeedbackMsgDao extends BaseProvider<FeedbackMsg> {
    /**
     * All queries, insert and update in this class go to this URI, which is the base content URI
     * plus a "feedbackmsg" path segment.
     */
    public static final Uri msgUri = DdpContract.contentUri.buildUpon().appendPath("feedbackmsg").build();

    public FeedbackMsgDao(Context parent) {
        super(parent);
    }

    /**
     * A null cursor gives an empty list. Otherwise every row is read and the cursor is then
     * closed.
     */
    private List<FeedbackMsg> readList(Cursor cr) {
        List<FeedbackMsg> result = new ArrayList<>();
        if (null != cr) {
            while (cr.moveToNext()) {
                FeedbackMsg msg = new FeedbackMsg();
                msg.id = cr.getLong(cr.getColumnIndex("msgId"));
                msg.feedbackId = cr.getLong(cr.getColumnIndex("themeId"));
                msg.msg = cr.getString(cr.getColumnIndex("interactContent"));
                msg.commitDate = cr.getLong(cr.getColumnIndex("msgCreatTime"));
                long userId = cr.getLong(cr.getColumnIndex("authorId"));
                String loginName = cr.getString(cr.getColumnIndex("authLoginName"));
                // The author lookup runs only when a login name was stored, and a null result
                // leads to the fallback below.
                if(loginName != null) {
                    msg.user = AppServices.getInstance().accountService.userDao.queryByLoginName(loginName);
                }
                if(msg.user == null) {
                    msg.user = new User();
                }
                // The stored authorId is always written onto the user, including a user found by
                // login name.
                msg.user.id = userId;
                // No lookup is made for the reply target, so this User carries only its id.
                msg.replyToUser = new User();
                msg.replyToUser.id = cr.getLong(cr.getColumnIndex("targetUserId"));
                // Only the stored value 1 gives true; 0 or any other value gives false.
                msg.isNew = (cr.getInt(cr.getColumnIndex("msgIsNew")) == 1) ? true : false;
                result.add(msg);
            }
            cr.close();
        }
        return result;
    }
    
    public static List<ParamPair> getNewAddColumns() {
        List<ParamPair> columns = new ArrayList<ParamPair>();
        columns.add(new ParamPair("msgId", "BIGINT", null));
        columns.add(new ParamPair("themeId", "BIGINT", null));
        columns.add(new ParamPair("interactContent", "VARCHAR", null));
        columns.add(new ParamPair("msgCreatTime", "BIGINT", null));
        columns.add(new ParamPair("authorId", "BIGINT", null));
        columns.add(new ParamPair("targetUserId", "BIGINT", null));
        columns.add(new ParamPair("msgIsNew", "TINYINT", null));
        columns.add(new ParamPair("authLoginName", "VARCHAR", null));
        return columns;
    }

    /**
     * Both ids must match. If several rows do, the newest by _id is returned, and null is returned
     * when none match.
     */
    public FeedbackMsg queryByThemeAndMsgId(long themeId, long msgId){
        Cursor cr = mContext.getContentResolver().query(msgUri, null, "themeId=? AND msgId=?",
                new String[] { String.valueOf(themeId), String.valueOf(msgId)}, "_id desc");
        List<FeedbackMsg> rets = readList(cr);

        if (rets.size() > 0) {
            return rets.get(0);
        }
        return null;
    }
    
    /**
     * Returns the messages sorted by _id descending, so the newest inserted comes first. The list
     * is empty when the theme has no messages.
     */
    public List<FeedbackMsg> queryByThemeId(long themeId) {
        Cursor cr = mContext.getContentResolver().query(msgUri, null, "themeId=?", new String[] { String.valueOf(themeId)},
                "_id desc");
        return readList(cr);
    }

    @Override
    public void insert(FeedbackMsg item) {
        ContentValues values = new ContentValues();
        long max = 0;
        // An id of 0 means unset and is replaced in place. For example, if queryMaxRowid returns
        // 41, the message gets id 42.
        if (item.id == 0) {
            max = queryMaxRowid(msgUri) + 1;
            item.id = max;
        }
        
        VLog.v("FeedBackMsgDao", "insert=" + item.toString());
        values.put("msgId", item.id);
        values.put("themeId", item.feedbackId);
        values.put("interactContent", item.msg);
        values.put("msgCreatTime", item.commitDate);
        // A null author or reply target is stored as id 0. The author's login name is stored as
        // null in that case.
        values.put("authorId", item.user != null ? item.user.id : 0L);
        values.put("authLoginName", item.user != null ? item.user.loginName : null);
        values.put("targetUserId", item.replyToUser != null ? item.replyToUser.id : 0L);
        // Stored as 1 or 0 so that readList's comparison with 1 restores the flag.
        values.put("msgIsNew", item.isNew ? 1 : 0);
        mContext.getContentResolver().insert(msgUri, values);
    }

    @Override
    public int update(FeedbackMsg item) {
        ContentValues values = new ContentValues();
        values.put("msgIsNew", item.isNew ? 1 : 0);
        // Rows are selected by msgId alone, whatever their themeId. The method returns the count
        // of rows changed.
        return mContext.getContentResolver().update(msgUri, values, "msgId=?", new String[] { item.id + "" });
    }

    @Override
    public List<FeedbackMsg> queryAll() {
        Cursor cr = mContext.getContentResolver().query(msgUri, null, null, null, null);
        return readList(cr);
    }
}
