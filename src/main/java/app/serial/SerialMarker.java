package app.serial;

import java.io.Serializable;

/**
 * 可序列化的标记类。
 */
public class SerialMarker implements Serializable {
}
