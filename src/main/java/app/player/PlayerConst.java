package app.player;

/**
 * 常量定义
 */
public class PlayerConst {

    /**
     * Port used whenever PlayerConfig.useNewClient is set.
     */
    public static int defaultPort = 3703;
    /**
     * 数据传输端口
     */
    public static int avDataPort = 6200;
    /**
     * The rear camera's data port (on the front camera's address)
     */
    public static int rearAvDataPort = 6202;
}
