package com.lornenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lornenex.app.lib.device.exception.VerifyException;
import com.lornenex.app.sdk.mvp.device.DeviceConnectPresenter;
import com.lornenex.app.sdk.mvp.device.DeviceConnectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.dvr.DvrCamera;

/** Connecting to the camera is refused: the app holds no API key to check its signed reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrConnectRefusedTest {
    private DvrCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    static class View implements DeviceConnectView {
        Throwable error;
        String message;
        boolean connected;

        @Override
        public void showLocationError() {
        }

        @Override
        public void showWiFiEnableError() {
        }

        @Override
        public void onConnectSuccess() {
            connected = true;
        }

        @Override
        public void showError(int errorCode, String throwableContent, Throwable throwable) {
            message = throwableContent;
            error = throwable;
        }

        @Override
        public void showLoading(int loading, boolean isShow) {
        }
    }

    @Test
    public void connectIsRefusedForWantOfAKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceConnectPresenter presenter = new DeviceConnectPresenter(context);
        View view = new View();
        presenter.attachView(view);
        presenter.checkConnection();
        DvrTestSupport.waitFor(() -> view.error != null);
        assertTrue(String.valueOf(view.error) + " " + camera.received, view.error instanceof VerifyException);
        // the manifest carries no API key, so the code's refusal asks for one
        assertTrue(view.message, view.message.contains("com.lornenex.dvr.API_KEY"));
        assertFalse(view.connected);
        // the camera was asked for its Wi-Fi, its details and its signature, and nothing after
        assertEquals("8004", camera.received.get(camera.received.size() - 1));
        assertFalse(camera.received.contains("3002"));
    }
}
