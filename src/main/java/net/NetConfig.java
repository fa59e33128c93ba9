package net;

/**
 * Network settings: simpleMode shows the camera's settings in their short form.
 */
public class NetConfig {
    public static boolean simpleMode;
}
