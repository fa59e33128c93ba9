package app.feedback2;

import android.content.Context;

import app.account.AccountService;
import app.core.AppServices;
import app.feedback.FeedbackDao;
import app.feedback.FeedbackMsgDao;
import app.feedback.FeedbackSrvDao;
import app.service.BaseService;

import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 反馈接口
 */
public class FeedbackService extends BaseService {

    private FeedbackSrvDao feedbackApi;
    private AccountService accountService;
    public FeedbackDao feedbackDao;
    public FeedbackMsgDao feedbackMsgDao;
    private List<Feedback> feedbacks;

    public FeedbackService(Context context) {
        super(context);
    }

    @Override
    public void createSample() {
    }

    @Override
    public void onStart3() {
    }

    @Override
    public void onRelease() {
        feedbackApi = new FeedbackSrvDao();
        feedbackDao = new FeedbackDao(context);
        feedbackMsgDao = new FeedbackMsgDao(context);
        accountService = AppServices.getInstance().accountService;
        this.feedbacks = new ArrayList<Feedback>();
    }

    public synchronized List<FeedbackMsg> syncMessages(){
        List<FeedbackMsg> feedbackMsgs = feedbackApi.fetchAll();
        if(null == feedbackMsgs) {
            return new ArrayList<FeedbackMsg>();
        }

        //添加新主题和新消息,需要重新排序
        for(FeedbackMsg msg : feedbackMsgs) {
            //更新主题
            Feedback serverFeedback = fetchFeedback(msg.feedbackId);
            for (Feedback feedback : feedbacks) {
                if(serverFeedback.id == feedback.id){
                    feedback.update(serverFeedback);
                    feedback.addMsg2MsgList(msg);
                    Collections.sort(feedback.msgList);
                    break;
                }
            }
            //更新数据库
            //如果数据库中消息不存在,就添加
            FeedbackMsg tmp = feedbackMsgDao.queryByThemeAndMsgId(msg.feedbackId, msg.id);
            if(tmp == null) {
            	feedbackMsgDao.insert(msg);
            } else {
                feedbackMsgDao.update(msg);
            }

            if(msg.replyToUser != null && accountService.getCurrentUser() != null && msg.replyToUser.id == accountService.getCurrentUser().id){
            	Feedback local = feedbackDao.queryByFeedbackId(msg.feedbackId);
            	if(local == null){
            		VLog.i("FeedBackService","can not find feedback theme!");
            	}

            }
        }

        return feedbackMsgs;
    }

    public boolean hasNewMessages() {
        List<FeedbackMsg> feedbackMsgs = syncMessages();
        //查询新消息
        for(FeedbackMsg msg : feedbackMsgs) {
            if(msg.isNew) {
                return true;
            }
        }
        return false;
    }

    public Feedback fetchFeedback(long feedbackKey){
        Feedback ret = feedbackApi.fetchById(feedbackKey);
        if(ret != null) {
            ret.user = accountService.getCurrentUser();
            //检查数据库数据是否存在
            Feedback feedback = feedbackDao.queryByFeedbackId(ret.id);
            if(feedback == null) {
                feedbackDao.insert(ret);
            }else {
                feedbackDao.update(ret);
            }
        }
        return ret;
    }

}
