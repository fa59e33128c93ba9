// Stand-in for the tab listener of the tab-strip library (FlycoTabLayout's OnTabSelectListener,
// renamed in the app's copy, not served by any registry): onTabSelect a newly selected tab,
// onTabReselect a tab tapped again.
package ddp.com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabReselect(int position);

    void onTabSelect(int position);
}
