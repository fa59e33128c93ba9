// Stand-in for the tab listener of the tab-strip library (FlycoTabLayout's OnTabSelectListener,
// renamed and obfuscated in the app's copy, not served by any registry): b a newly selected tab,
// a a tab tapped again.
package l3;

public interface b_2 {
    void a(int position);

    void b(int position);
}
