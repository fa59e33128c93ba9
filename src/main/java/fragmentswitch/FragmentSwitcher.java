/*
 * Shows one fragment of a fixed list in a container and hides the rest. Construction adds every
 * fragment in hidden state and then shows index 0. showFragment only toggles visibility and never
 * adds, so fragments put into the list after construction were never added to the manager.
 */
package fragmentswitch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * <p>使用Demo</p>
 * <p>1. 首先你需要创建一个切换器</p>
 * <pre>
 *      FragmentSwitcher switcher = new FragmentSwitcher(fragmentManager, containerId, fragments);
 * </pre>
 * <p>2. 显示你需要的Fragment</p>
 * <pre>
 *     switcher.showFragment(index);
 * </pre>
 * */
public class FragmentSwitcher {

    private FragmentManager fragmentManager;
    private int containerId;
    private ArrayList<Fragment> fragments;

    public FragmentSwitcher(FragmentManager fragmentManager, int containerId, ArrayList<Fragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        // The caller's list is stored by reference, not copied.
        this.fragments = fragments;

        addFragments();
    }

    private void addFragments() {

        //加载添加所有的fragment到FragmentManager，并把其隐藏
        for (Fragment fragment:fragments) {
            // Each fragment gets its own transaction. commit schedules work rather than running it
            // at once, so these adds and the show/hide transactions that follow run later, in the
            // order they were committed.
            fragmentManager
                    .beginTransaction()
                    .add(containerId, fragment)
                    .hide(fragment)
                    .commit();
        }

        //显示默认的Fragment
        showFragment(0);
    }

    /**
     * <p>显示目标Fragment的同时隐藏其他的Fragment</p>
     * @param fragPosition 总Fragment集合的相对位置
     * */
    public void showFragment(int fragPosition) {

        // A position outside the list hides every fragment, and an empty list does nothing. Each
        // index commits its own transaction.
        for (int i = 0; i < fragments.size(); i++) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = fragments.get(i);
            //如果是需要显示的fragment则显示
            //不显示则隐藏
            if (i == fragPosition) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            ft.commit();
        }
    }

}
