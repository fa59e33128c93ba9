package com.lordenor.lib.mvp;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Fragment base of the MVP screens: creates its presenter and attaches itself as its view, and
 * gives the support-fragment calls the screens use (start / startForResult on the host's
 * container, onFragmentResult, visibility callbacks, lazy init and Back).
 */
public abstract class MvpFragment<V extends MvpView, P extends MvpPresenter<V>> extends Fragment
        implements MvpView, SupportActivity.BackHandler {
    private static final String KEY_REQUEST_CODE = "mvp:request_code";
    protected SupportActivity _mActivity;
    protected View mView;
    private P mPresenter;
    private boolean mLazyInited;
    private boolean mSupportVisible;
    private int mResultCode;
    private Bundle mResultData;

    public abstract P createPresenter();

    public P getPresenter() {
        return mPresenter;
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        _mActivity = (SupportActivity) context;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter();
        mPresenter.attachView((V) this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            dispatchSupportVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            dispatchSupportVisible(!hidden);
        }
    }

    private void dispatchSupportVisible(boolean visible) {
        if (visible == mSupportVisible) {
            return;
        }
        mSupportVisible = visible;
        if (visible) {
            if (!mLazyInited) {
                mLazyInited = true;
                onLazyInitView(null);
            }
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }

    /** Called once, the first time the fragment becomes visible. */
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    public boolean isSupportVisible() {
        return mSupportVisible;
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    public final <T extends View> T findViewById(int id) {
        return mView == null ? null : mView.findViewById(id);
    }

    /** Shows the fragment in this one's place; Back returns here. */
    public void start(Fragment to) {
        int containerId = ((View) requireView().getParent()).getId();
        getParentFragmentManager().beginTransaction()
                .hide(this)
                .add(containerId, to, to.getClass().getName())
                .addToBackStack(to.getClass().getName())
                .commit();
    }

    /** Like start; when the started fragment pops, onFragmentResult gets its setResult values. */
    public void startForResult(Fragment to, int requestCode) {
        Bundle args = to.getArguments() == null ? new Bundle() : to.getArguments();
        args.putInt(KEY_REQUEST_CODE, requestCode);
        to.setArguments(args);
        to.setTargetFragment(this, requestCode);
        start(to);
    }

    public void setFragmentResult(int resultCode, Bundle bundle) {
        mResultCode = resultCode;
        mResultData = bundle;
    }

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment target = getTargetFragment();
        if (isRemoving() && target instanceof MvpFragment && getArguments() != null && getArguments().containsKey(KEY_REQUEST_CODE)) {
            ((MvpFragment<?, ?>) target).onFragmentResult(getArguments().getInt(KEY_REQUEST_CODE), mResultCode, mResultData);
        }
    }

    public void pop() {
        getParentFragmentManager().popBackStack();
    }
}
