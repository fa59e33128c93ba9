package com.bririrex.app.sdk.utils;

import java.util.Timer;

/** A named daemon Timer (its thread never keeps the process alive). */
public class VTimer extends Timer {
    public VTimer(String name) {
        super(name, true);
    }
}
