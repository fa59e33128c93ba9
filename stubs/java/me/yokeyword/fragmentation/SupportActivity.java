package me.yokeyword.fragmentation;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Stand-in for the Fragmentation library's SupportActivity (not served): an AppCompatActivity
 * that loads a root fragment into a container and hands Back to the visible fragment first.
 * Only the members this app calls.
 */
public class SupportActivity extends AppCompatActivity {

    /** A fragment that may consume Back: return true when it did. */
    public interface BackHandler {
        boolean onBackPressedSupport();
    }

    public void loadRootFragment(@IdRes int containerId, Fragment fragment) {
        if (getSupportFragmentManager().findFragmentById(containerId) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(containerId, fragment, fragment.getClass().getName())
                    .commitNow();
        }
    }

    /** Back goes to the top visible fragment first; else pops the fragment stack or finishes. */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f.isVisible() && f instanceof BackHandler) {
                if (((BackHandler) f).onBackPressedSupport()) {
                    return;
                }
                break;
            }
        }
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedSupport();
    }
}
