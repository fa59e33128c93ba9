package com.lornenex.app.sdk.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Base of the module's plain screens (no presenter): inflates getLayout(), runs initView() once
 * the view exists and onLazyInitView the first time the screen shows.
 */
public abstract class BaseFragment extends Fragment implements SupportActivity.BackHandler {
    protected SupportActivity _mActivity;
    protected View mView;
    private boolean mLazyInited;

    public abstract int getLayout();

    public void initView() {
    }

    /** Called once, the first time the fragment is resumed. */
    public void onLazyInitView(Bundle savedInstanceState) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (SupportActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(getLayout(), container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mLazyInited) {
            mLazyInited = true;
            onLazyInitView(null);
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    public final <T extends View> T findViewById(int id) {
        return mView == null ? null : mView.findViewById(id);
    }
}
