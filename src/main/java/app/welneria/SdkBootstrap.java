/*
 * Initializes the sdk core once for the process and publishes the resulting CoreManager and Client
 * as static fields, alongside two private error maps.
 */
package app.welneria;

import com.bririrex.app.VApplication;

import sdk.Client;
import sdk.CoreInit;
import sdk.CoreManager;
import sdk.TaskQueue;
import app.status.StorageManager;

import java.util.HashMap;
import java.util.Map;

public class SdkBootstrap {

    private static boolean initialized = false;

    public static CoreManager cacheManager;
    public static Client trackService;

    private static final Map<Integer, Integer> errorCodeMap = new HashMap<>();
    private static final Map<String, Integer> errorStateMap = new HashMap<>();


    // =============================
    // SDK 初始化
    // =============================
    public static void init() {

        // The flag is set before any work, so a second call does nothing, even if a step below
        // threw during the first.
        if (initialized) return;

        initialized = true;

        CoreInit.initialize(VApplication.getContext());

        cacheManager = CoreManager.create();

        new TaskQueue(
                StorageManager.trackTmpDir,
                100
        );

        // cacheManager and trackService stay null until init has run.
        trackService = new Client(
                StorageManager.cacheDir
        );
    }


}
