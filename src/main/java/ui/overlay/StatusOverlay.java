/*
 * Service whose createSample and onStart3 hooks do nothing; onRelease only constructs a
 * PreviewTask without keeping a reference to it.
 */
package ui.overlay;

import android.content.Context;

import app.service.BaseService;
import preview.PreviewTask;

public class StatusOverlay extends BaseService {

    public StatusOverlay(Context context) {
        super(context);
    }

    @Override
    public void createSample() {
    }

    @Override
    public void onStart3() {
    }

    @Override
    public void onRelease() {
        new PreviewTask();
    }
}
