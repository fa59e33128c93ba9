/*
 * Each of the four transition getters returns the fade window animation, so media pages such as
 * the image pager open and close with a fade.
 */
package com.bririrex.app.ui.activity;

import com.cam.pelnoren_app.R;

public abstract class AbsMediaPageActivity extends AbsActionbarActivity {

    @Override
    public int getCloseEnter() {
        return R.anim.window_fade_close_enter;
    }

    @Override
    public int getCloseExit() {
        return R.anim.window_fade_close_exit;
    }

    @Override
    public int getOpenEnter() {
        return R.anim.window_fade_open_enter;
    }

    @Override
    public int getOpenExit() {
        return R.anim.window_fade_open_exit;
    }

}
