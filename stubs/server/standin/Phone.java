// The phone's side of a run under Robolectric (the host, not the app): its Wi-Fi (with the
// broadcasts and network callbacks a phone sends, and the system's Wi-Fi settings screen), the
// user's answer to permission requests, the activity stack that follows what the app starts
// (implicit intents resolved by the package manager), a person's touches, what the screen shows
// (its visible texts, and a picture of it), its GPU (OpenGL ES 2) and an app that takes a shared
// file (ShareTarget). Used by the start command (Launcher) and tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pili.pldroid.player.widget.PLVideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The user's answer to the app's permission requests. */
    public boolean grantPermissions = true;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The last intent the app handed to another app (the package installer, a viewer), or null. */
    public Intent handedOn;
    /** The last Wi-Fi and connectivity broadcasts, which a phone keeps (sticky) for later receivers. */
    private final Map<String, Intent> sticky = new LinkedHashMap<>();
    private final Set<Object> toldReceivers = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Object> answeredRequests = Collections.newSetFromMap(new IdentityHashMap<>());

    private ShadowActivity.IntentSenderRequest sent;
    private Object[] asker;
    /** The activities opened for a result: the one that asked and its request code. */
    private final Map<Activity, Object[]> waiting = new HashMap<>();

    public Phone() {
        // the system's Wi-Fi settings, which the app opens by their action
        ComponentName settings = new ComponentName("com.android.settings", WifiSettings.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        // its GPU runs OpenGL ES 2, as the phones that run this app do
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // its storage: 64 GB, half of it free (Robolectric's file systems report no space at all)
        ShadowStatFs.registerStats("/", 16_000_000, 8_000_000, 8_000_000);
        ShareTarget.install(app);
    }

    /**
     * The phone joins a Wi-Fi network (leaving the one it is on) and sees the given networks around
     * it. As a phone does, it sends the sticky Wi-Fi and connectivity broadcasts and tells the
     * app's network callbacks that match the new network that it is available (and the old one
     * lost). Call it on the main thread.
     */
    public void joinWifi(String ssid, String bssid, List<ScanResult> around) {
        joinWifi(ssid, bssid, around, null);
    }

    /** As above, with the IPv4 address the network gives the phone (its subnet's .255 its broadcast). */
    public void joinWifi(String ssid, String bssid, List<ScanResult> around, String address) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(wifi).setScanResults(around);
        WifiInfo was = wifi.getConnectionInfo();
        boolean on = was != null && was.getNetworkId() != -1;
        if (on && bssid.equals(was.getBSSID()) && ssid.equals(was.getSSID().replace("\"", ""))) {
            return;
        }
        if (on) {
            leaveWifi(wifi, cm);
        }
        if (!wifi.isWifiEnabled() || !sticky.containsKey(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            wifi.setWifiEnabled(true);
            broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        if (address != null) {
            try {
                shadowOf(info).setInetAddress(java.net.InetAddress.getByName(address));
            } catch (java.net.UnknownHostException e) {
                throw new IllegalArgumentException(address, e);
            }
        }
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        net.setExtraInfo("\"" + ssid + "\"");
        shadowOf(cm).setActiveNetworkInfo(net);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int cap : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
                NetworkCapabilities.NET_CAPABILITY_FOREGROUND, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
            shadowOf(caps).addCapability(cap);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        wifiBroadcasts(cm, net, info);
    }

    /** The phone leaves its Wi-Fi network (mobile data, if any, takes over) and tells the app. */
    private void leaveWifi(WifiManager wifi, ConnectivityManager cm) {
        Network network = cm.getActiveNetwork();
        if (network != null) {
            // its callbacks hear that the network is lost
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        }
        WifiInfo none = ShadowWifiInfo.newInstance();
        shadowOf(none).setNetworkId(-1);
        shadowOf(none).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(none);
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setActiveNetworkInfo(mobile != null && mobile.isConnected() ? mobile : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
        wifiBroadcasts(cm, off, none);
        // the app sees the phone off Wi-Fi before it joins the next network
        runMain(0);
    }

    /** The broadcasts of the Wi-Fi network's new state. */
    private void wifiBroadcasts(ConnectivityManager cm, NetworkInfo net, WifiInfo info) {
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, net)
                .putExtra(WifiManager.EXTRA_BSSID, info.getBSSID())
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, net)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, cm.getActiveNetworkInfo() == null));
    }

    /**
     * A sticky broadcast: the receivers registered now hear it, and one that registers later hears
     * the last of its action once registered. (Robolectric's own sticky broadcasts reach a new
     * receiver inside registerReceiver, before it returns; a phone delivers them afterwards.)
     */
    private void broadcast(Intent intent) {
        sticky.put(intent.getAction(), intent);
        tellNetworkState();
        app.sendBroadcast(intent);
    }

    /**
     * Hands the network state to what the app registered since last time: a new receiver hears
     * the sticky broadcasts it registered for; a new network request or callback that the Wi-Fi
     * network the phone is on satisfies hears that it is available.
     */
    private boolean tellNetworkState() {
        boolean told = false;
        List<ShadowApplication.Wrapper> receivers = shadowOf(app).getRegisteredReceivers();
        toldReceivers.retainAll(receivers);
        for (ShadowApplication.Wrapper w : receivers) {
            if (toldReceivers.add(w)) {
                for (Intent intent : sticky.values()) {
                    if (w.getIntentFilter().matchAction(intent.getAction())) {
                        w.getBroadcastReceiver().onReceive(w.getContext(), intent);
                        told = true;
                    }
                }
            }
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Set<ConnectivityManager.NetworkCallback> callbacks = shadowOf(cm).getNetworkCallbacks();
        answeredRequests.retainAll(callbacks);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!answeredRequests.containsAll(callbacks) && wifi != null && wifi.isConnected()) {
            answeredRequests.addAll(callbacks);
            Network network = cm.getActiveNetwork();
            shadowOf(cm).setNetworkCapabilities(network, cm.getNetworkCapabilities(network));
            told = true;
        }
        return told;
    }

    public static ScanResult network(String ssid, String bssid) {
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", -50, 2437);
    }

    /**
     * Taps the app's icon: the manifest's launcher activity starts, and the phone follows what it
     * starts.
     */
    @SuppressWarnings("unchecked")
    public Activity launch(long waitMs) {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), waitMs);
    }

    /** Opens the activity the intent resolves to (by its action when it names no class). */
    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent, long waitMs) {
        Class<? extends Activity> launcher;
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            launcher = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(launcher, intent);
        stack.add(c);
        c.setup().windowFocusChanged(true); // its window comes in front, with the focus
        return follow(waitMs);
    }

    /**
     * Runs the main thread for about waitMs (the app's background threads run meanwhile): answers
     * permission requests, opens the activities and services the app starts and closes the ones it
     * finishes. Returns the activity in front.
     */
    public Activity follow(long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        long last = System.currentTimeMillis();
        while (true) {
            // the main looper's clock keeps the phone's time, so animations and timers run out
            long now = System.currentTimeMillis();
            runMain(now - last);
            last = now;
            boolean moved = answerPermissions() | tellNetworkState() | openRequested() | openStarted() | closeFinished();
            if (!moved) {
                if (System.currentTimeMillis() >= end) {
                    break;
                }
                sleep(20);
            }
        }
        return current();
    }

    /**
     * Follows the app until an activity of the given type other than {@code not} is in front, for
     * 20 s at most (the whole suite shares the machine).
     */
    public Activity followTo(Class<?> type, Activity not) {
        Activity front = follow(200);
        long end = System.currentTimeMillis() + 20_000;
        while ((!type.isInstance(front) || front == not) && System.currentTimeMillis() < end) {
            front = follow(200);
        }
        return front;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private boolean answerPermissions() {
        Activity a = current();
        if (a == null) {
            return false;
        }
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null || !answered.add(req)) {
            return false;
        }
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grantPermissions) {
            shadowOf(app).grantPermissions(req.requestedPermissions);
        }
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        return true;
    }

    /**
     * A screen the app asks the phone for through an IntentSender (the media store's question
     * before a delete) comes in front as a started activity; its answer goes back to the activity
     * that asked.
     */
    private boolean openRequested() {
        Activity a = current();
        if (asker != null && a != asker[0]) {
            waiting.put(a, asker);
            asker = null;
        }
        ShadowActivity.IntentSenderRequest req = a == null ? null : shadowOf(a).getLastIntentSenderRequest();
        if (req == null || req == sent) {
            return false;
        }
        sent = req;
        asker = new Object[] {a, req.requestCode};
        return true;
    }

    /** The answer of an activity opened for a result, to the one that asked. */
    private void answer(Activity finished) {
        Object[] asker = waiting.remove(finished);
        if (asker != null) {
            shadowOf((Activity) asker[0]).callOnActivityResult((Integer) asker[1], shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
    }

    private boolean openStarted() {
        boolean moved = false;
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
            moved = true;
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        // its request code, taken with it so that the two lists (each start is in both) stay in step
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        if (next == null) {
            return moved;
        }
        // started for a result: the activity in front asked, and the one opened answers it when it finishes
        Object[] from = started != null && started.intent == next && started.requestCode >= 0
                ? new Object[] {current(), started.requestCode} : null;
        if (next.getComponent() == null) {
            // an implicit intent opens the activity the package manager resolves it to, if any
            ResolveInfo to = app.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
            if (to == null) {
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    handedOn = next;
                }
                return true;
            }
            next = new Intent(next).setClassName(to.activityInfo.packageName, to.activityInfo.name);
        }
        open(next);
        if (from != null) {
            waiting.put(current(), from);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo to = app.getPackageManager().resolveService(intent, 0);
            if (to == null) {
                return;
            }
            name = to.serviceInfo.name;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A started activity comes in front of the current one; with CLEAR_TOP an instance already in
     * the stack and those above it are closed first (the activities here use the standard launch
     * mode, so the instance is created again).
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    at = i;
                }
            }
            while (at >= 0 && stack.size() > at) {
                ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
                top.get().finish();
                close(top);
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && state(below) == Lifecycle.State.RESUMED) {
            below.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup().windowFocusChanged(true);
        if (below != null && state(below) == Lifecycle.State.STARTED) {
            below.stop();
        }
    }

    private static Lifecycle.State state(ActivityController<? extends Activity> c) {
        return ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
    }

    private boolean closeFinished() {
        boolean moved = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                close(c);
                answer(c.get());
                if (wasTop && !stack.isEmpty()) {
                    ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                    if (state(top) == Lifecycle.State.CREATED) {
                        top.restart();
                    }
                    if (state(top) != Lifecycle.State.RESUMED) {
                        top.resume().windowFocusChanged(true);
                    }
                    Configuration had = ReflectionHelpers.getField(top.get(), "mCurrentConfig");
                    if (had.diff(app.getResources().getConfiguration()) != 0) {
                        turned(top); // the phone was turned while it was behind
                    }
                }
                moved = true;
            }
        }
        return moved;
    }

    private static void close(ActivityController<? extends Activity> c) {
        IBinder window = c.get().getWindow().getDecorView().getWindowToken();
        if (state(c) == Lifecycle.State.RESUMED) {
            c.pause();
        }
        if (state(c) == Lifecycle.State.STARTED) {
            c.stop();
        }
        if (state(c) != Lifecycle.State.DESTROYED) {
            c.destroy();
        }
        // the windows it left open (a popup over its window, a dialog it never dismissed) go with it
        IBinder token = c.get().getWindow().getAttributes().token;
        for (IBinder t : new IBinder[] {window, token}) {
            if (t != null) {
                WindowManagerGlobal.getInstance().closeAll(t, c.get().getClass().getName(), "Activity");
            }
        }
    }

    /** The person closes the app: each of its screens closes, the front one first. */
    public void closeApp() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            top.get().finish();
            close(top);
        }
        follow(0);
    }

    /** Presses the phone's back key: an open dialog, whose window has the focus, takes it first. */
    public void back() {
        Dialog d = showing();
        if (d == null) {
            current().onBackPressed();
            return;
        }
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Taps the view with this id name (R.id.NAME) or, failing that, this text: a touch down and up
     * at its centre, sent to its window; a phrase within a text (a link in it) is touched where its
     * text view lays it out. An item of a list view is picked by the list. A view off the screen is
     * first scrolled into view by the scrolling parent that holds it, as a finger would; one that
     * none can bring on the screen can't be tapped.
     */
    public void tap(String idOrText) {
        tap(idOrText, null);
    }

    /** As above, at the given point of the view (x,y: fractions of its width and height) when not null. */
    public void tap(String idOrText, String point) {
        View v = find(idOrText);
        if (v == null) {
            throw new IllegalArgumentException("nothing on the screen is " + idOrText);
        }
        float[] at = centre(v);
        int from = v instanceof TextView ? ((TextView) v).getText().toString().indexOf(idOrText) : -1;
        if (point != null) {
            at = point(v, point, at);
        } else if (from >= 0 && !idOrText.equals(((TextView) v).getText().toString().trim())) {
            at = phrase((TextView) v, from, from + idOrText.length());
        }
        at = onScreen(v, at, idOrText);
        for (View p = v; point == null && !p.isClickable() && p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        touch(v, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(v, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Where a text view shows the text from..to in its window: the middle of its first line's part. */
    private static float[] phrase(TextView tv, int from, int to) {
        Layout layout = tv.getLayout();
        int line = layout.getLineForOffset(from);
        float right = layout.getLineForOffset(to) == line ? layout.getPrimaryHorizontal(to) : layout.getLineRight(line);
        int[] at = new int[2];
        tv.getLocationInWindow(at);
        return new float[] {at[0] + tv.getTotalPaddingLeft() - tv.getScrollX() + (layout.getPrimaryHorizontal(from) + right) / 2,
                at[1] + tv.getTotalPaddingTop() - tv.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f};
    }

    /**
     * Drags a finger along the view with this id name or text (a seek bar, a time line, a strip, a
     * list) in small moves, as move says: "to" or "from->to", where the finger takes hold (its
     * centre if not given) and where it lets go. Each is x or x,y: a number with a point is a fraction of the
     * view's width (x) or height (y), a whole number pixels from where the finger took hold (from
     * the centre in "from"); y left out stays on the line where the finger took hold.
     */
    public void drag(String idOrText, String move) {
        View v = find(idOrText);
        if (v == null) {
            throw new IllegalArgumentException("nothing on the screen is " + idOrText);
        }
        int arrow = move.indexOf("->");
        float[] at = arrow < 0 ? centre(v) : point(v, move.substring(0, arrow), centre(v));
        at = onScreen(v, at, idOrText);
        float[] end = point(v, move.substring(arrow < 0 ? 0 : arrow + 2), at);
        touch(v, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, at[0] + (end[0] - at[0]) * i / 10, at[1] + (end[1] - at[1]) * i / 10);
        }
        touch(v, MotionEvent.ACTION_UP, end[0], end[1]);
    }

    /** The point x or x,y of the view in its window: fractions of its width and height, or whole pixels from the origin. */
    private static float[] point(View v, String xy, float[] origin) {
        int[] in = new int[2];
        v.getLocationInWindow(in);
        String[] c = xy.trim().split(",");
        return new float[] {c[0].contains(".") ? in[0] + Float.parseFloat(c[0]) * v.getWidth() : origin[0] + Integer.parseInt(c[0]),
                c.length < 2 ? origin[1] : c[1].contains(".") ? in[1] + Float.parseFloat(c[1]) * v.getHeight()
                        : origin[1] + Integer.parseInt(c[1])};
    }

    /**
     * Turns the phone to "land" (landscape) or "port" (portrait): the screen's size swaps, and the
     * activity in front gets the new configuration (or is made again, as its manifest entry says);
     * one behind it gets it when it comes back in front.
     */
    public void turn(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        turned(stack.get(stack.size() - 1));
        follow(0);
    }

    /** The activity gets the phone's configuration; made again, the new one is shown in its place, with the focus. */
    private void turned(ActivityController<? extends Activity> c) {
        Activity was = c.get();
        c.configurationChange(app.getResources().getConfiguration());
        if (c.get() != was) {
            c.visible().windowFocusChanged(true);
        }
    }

    private long downTime;

    /** The view's centre in its window, once the window has laid it out. */
    private static float[] centre(View v) {
        if (!v.isLaidOut()) {
            runMain(50);
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /**
     * The point of the view (in its window) where a finger can touch it: where the layout leaves it
     * off the screen (outside its window or a parent), the scrolling parents that hold the view
     * scroll it into view, as a finger would; if it stays off the screen, nothing can touch it.
     */
    private static float[] onScreen(View v, float[] at, String what) {
        int[] was = new int[2];
        v.getLocationInWindow(was);
        if (!seen(v, at)) {
            int x = (int) at[0] - was[0] + v.getScrollX(); // in its content, as the rectangle is asked for
            int y = (int) at[1] - was[1] + v.getScrollY();
            v.requestRectangleOnScreen(new Rect(x - 1, y - 1, x + 1, y + 1), true);
            runMain(0);
        }
        int[] in = new int[2];
        v.getLocationInWindow(in);
        at = new float[] {at[0] + in[0] - was[0], at[1] + in[1] - was[1]};
        if (!seen(v, at)) {
            throw new IllegalArgumentException(what + " is not on the screen");
        }
        return at;
    }

    /**
     * Whether the screen shows the view at the point (in its window). Its visible rect is in its
     * content, which its own scroll (a pager's page, a scroll view's offset) moves.
     */
    private static boolean seen(View v, float[] at) {
        int[] in = new int[2];
        v.getLocationInWindow(in);
        Rect seen = new Rect();
        return v.getLocalVisibleRect(seen)
                && seen.contains((int) at[0] - in[0] + v.getScrollX(), (int) at[1] - in[1] + v.getScrollY());
    }

    /** A touch event at the point (in the view's window), sent to its window, 20 ms after the one before. */
    private void touch(View v, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            runMain(0);
            downTime = SystemClock.uptimeMillis();
        } else {
            runMain(20);
        }
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
        runMain(0);
    }

    /**
     * The main thread runs what falls due in the next ms of the phone's clock, in order, as a
     * phone's does. An app that keeps it busy (a handler that posts itself again at once) holds it
     * for half a second of real time at most, so the phone goes on meanwhile, as a phone does.
     */
    private static void runMain(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + ms;
        long stop = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < stop) {
            Duration next = main.getNextScheduledTaskTime();
            if (main.isIdle() && (next.isZero() || next.toMillis() > until)) {
                break;
            }
            main.runOneTask();
        }
        if (SystemClock.uptimeMillis() < until) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
        }
    }

    /** Types text into the field with this id name or hint. */
    public void type(String idOrText, String text) {
        View v = find(idOrText);
        if (!(v instanceof EditText)) {
            throw new IllegalArgumentException("no text field " + idOrText);
        }
        ((EditText) v).setText(text);
    }

    /** Picks the option menu item with this id name (R.id.NAME). */
    public void menu(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (!shadowOf(current()).clickMenuItem(id)) {
            throw new IllegalArgumentException("no menu item " + idName);
        }
    }

    /**
     * The view with this id name or, failing that, this text (or a text that holds it), front
     * window first, down to an open dialog (what lies under it is out of reach); of several, one
     * the screen shows (not paged or scrolled away) before one its layout only holds.
     */
    private View find(String idOrText) {
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        Dialog dialog = showing();
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            collect(root, id, null, false, found);
            if (found.isEmpty()) {
                collect(root, 0, idOrText, false, found);
            }
            if (found.isEmpty()) {
                collect(root, 0, idOrText, true, found);
            }
            for (View v : found) {
                if (v.getGlobalVisibleRect(new Rect())) {
                    return v;
                }
            }
            if (!found.isEmpty()) {
                return found.get(0);
            }
            if (dialog != null && root == dialog.getWindow().getDecorView()) {
                break;
            }
        }
        return null;
    }

    /**
     * The shown views with this id, or (id 0) this text or hint, trimmed as a layout may pad it, or
     * (part) a text that holds it.
     */
    private static void collect(View v, int id, String text, boolean part, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (id != 0 && v.getId() == id) {
            found.add(v);
        }
        if (text != null && v instanceof TextView) {
            TextView tv = (TextView) v;
            if (part ? tv.getText().toString().contains(text) : text.equals(tv.getText().toString().trim())
                    || (tv.getHint() != null && text.equals(tv.getHint().toString().trim()))) {
                found.add(v);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, text, part, found);
            }
        }
    }

    /**
     * The windows on the screen, front first: the popups and dialogs over the activity, then the
     * activity (the windows of the activities behind it left out).
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Activity front = current();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View w = windows.get(i);
            if (w.isShown() && !behind(w) && (front == null || w != front.getWindow().getDecorView())) {
                roots.add(w);
            }
        }
        if (front != null) {
            roots.add(front.getWindow().getDecorView());
        }
        return roots;
    }

    /** A window of an activity behind the one in front: its own, or a dialog or popup over it. */
    private boolean behind(View window) {
        IBinder token = ((WindowManager.LayoutParams) window.getLayoutParams()).token;
        for (int i = 0; i < stack.size() - 1; i++) {
            Window w = stack.get(i).get().getWindow();
            if (w.getDecorView() == window || token != null && (token == w.getAttributes().token || token == w.getDecorView().getWindowToken())) {
                return true;
            }
        }
        return false;
    }

    /**
     * What the screen shows, one line each: the activity, its title and action items, the visible
     * texts of its views (and the page a web view shows), a showing dialog's and popups' texts, an
     * intent handed on and the last toast, if one was handed on or showed since the last look.
     */
    private int toastsSeen;
    private Intent handedOnSeen;

    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        Activity a = current();
        if (a == null) {
            lines.add("(no activity)");
            return lines;
        }
        lines.add("[" + a.getClass().getSimpleName() + "]");
        if (a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null
                && ((AppCompatActivity) a).getSupportActionBar().getTitle() != null) {
            lines.add("title: " + ((AppCompatActivity) a).getSupportActionBar().getTitle());
        }
        Menu menu = shadowOf(a).getOptionsMenu();
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    lines.add("menu: " + item.getTitle() + " (" + idName(item.getItemId()) + ")");
                }
            }
        }
        texts(a.getWindow().getDecorView(), "", lines);
        Dialog d = showing();
        if (d != null) {
            lines.add("dialog:");
            texts(d.getWindow().getDecorView(), "  ", lines);
        }
        if (handedOn != null && handedOn != handedOnSeen) { // handed on since the last look
            lines.add("handed on: " + handedOn.getAction() + " " + handedOn.getDataString() + " (" + handedOn.getType() + ")");
        }
        handedOnSeen = handedOn;
        for (View w : popups()) {
            lines.add("popup:");
            texts(w, "  ", lines);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && ShadowToast.shownToastCount() != toastsSeen) { // a toast shown since the last look
            lines.add("toast: " + toast);
        }
        toastsSeen = ShadowToast.shownToastCount();
        return lines;
    }

    private void texts(View v, String indent, List<String> lines) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String name = v.getId() != View.NO_ID ? " (" + idName(v.getId()) + ")" : "";
                lines.add(indent + t.toString().replace('\n', ' ') + name);
            }
        }
        if (v instanceof WebView && ((WebView) v).getUrl() != null) {
            lines.add(indent + "web page: " + ((WebView) v).getUrl()); // the page it shows
        }
        if (v instanceof PLVideoView && ((PLVideoView) v).getVideoPath() != null) {
            lines.add(indent + "video: " + ((PLVideoView) v).getVideoPath()); // the stream it plays
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), indent, lines);
            }
        }
    }

    private String idName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    /** The last dialog shown, while it is on the screen (not behind the activity in front). */
    private Dialog showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getWindow().getDecorView().isAttachedToWindow()
                && !behind(d.getWindow().getDecorView()) ? d : null;
    }

    /** The windows over the activity other than the dialog: popups, back to front. */
    private List<View> popups() {
        List<View> popups = new ArrayList<>();
        Dialog d = showing();
        for (View w : roots()) {
            if (w != current().getWindow().getDecorView() && (d == null || w != d.getWindow().getDecorView())) {
                popups.add(0, w);
            }
        }
        return popups;
    }

    /** Draws the front window (the dialog over the activity, if one shows, and popups) into a PNG file. */
    public File picture(File file) throws IOException {
        View root = current().getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        List<View> windows = roots();
        for (int i = windows.size() - 2; i >= 0; i--) { // the windows over the activity, back to front
            View pv = windows.get(i);
            // where the window manager puts it: its gravity and offsets on the screen (a dialog's, centred)
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pv.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(0x80000000); // a dialog dims what lies behind it
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity, pv.getWidth(), pv.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            pv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
