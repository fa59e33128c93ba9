package com.bririrex.app.ui.widget.guide;

/**
 * Told that a guide overlay was closed.
 */
public interface OnGuideDismissListener {
    void onDismiss();
}
