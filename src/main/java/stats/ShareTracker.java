package stats;

import android.content.Context;

import app.core.AppServices;
import app.service.BaseService;
import app.statistics.FunctionCountDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享与功能调用的次数（按名称记入 FunctionCountDao），以及云端报警消息的删除。
 */
public class ShareTracker extends BaseService {
    private FunctionCountDao functionCountDao;

    public ShareTracker(Context context) {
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
        functionCountDao = new FunctionCountDao(context);
    }

    /** 记一次名为 name 的分享或功能调用 */
    public void countShare(String name) {
        if (functionCountDao != null) {
            functionCountDao.recordFunctionCall(name);
        }
    }

    public void record(String name) {
        countShare(name);
    }

    public void onEvent(String name) {
        countShare(name);
    }

    public void ensureDir(String name) {
        countShare(name);
    }

    public void recordStep(String name) {
        countShare(name);
    }

    /** 删除云端报警消息；0 成功 */
    public int deleteAlarms(List<Long> ids) {
        List<Integer> idList = new ArrayList<>();
        for (Long id : ids) {
            idList.add(id.intValue());
        }
        return AppServices.getInstance().vodManager.deleteRemoteEvents(idList);
    }
}
