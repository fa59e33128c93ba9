// Stand-in for the share SDK's platform (cn.sharesdk, not served by any registry): a named share
// target of the vendor's service.
package cn.sharesdk.framework;

public class Platform {
    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
