// Stand-in for the share SDK (cn.sharesdk, not served by any registry): it has no vendor service
// behind it, so it offers no platforms of its own; sharing goes to the phone's apps.
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform[] getPlatformList() {
        return new Platform[0];
    }
}
