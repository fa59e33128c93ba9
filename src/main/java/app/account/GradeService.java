package app.account;

import android.content.Context;

import com.bririrex.app.sdk.bz.usermgr.model.db.GradeNao;

import app.service.BaseService;
import app.service.MsgListener;

import java.util.ArrayList;

public class GradeService extends BaseService implements MsgListener {

    public GradeService(Context context, AccountService accountService) {
        super(context);
        new ArrayList<Object>();
    }

    @Override
    public void createSample() {

    }

    @Override
    public void onStart3() {

    }

    @Override
    public void onRelease() {
        new ArrayList<Object>();
        new ArrayList<Object>();
        new ArrayList<Object>();
        new GradeNao();
    }

    @Override
    public boolean msgArrival(int what, Object msgData) {
        return false;
    }
}
