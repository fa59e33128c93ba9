package app.platform;

/**
 * 操作系统类型：os.name 以 prefixes() 中任一前缀开头即为该类型（小写比较）
 */
public enum OsType {
    WINDOWS("windows"),
    MAC("mac"),
    LINUX("linux"),
    DEFAULT();

    private final String[] prefixes;

    OsType(String... prefixes) {
        this.prefixes = prefixes;
    }

    public String[] prefixes() {
        return prefixes;
    }
}
