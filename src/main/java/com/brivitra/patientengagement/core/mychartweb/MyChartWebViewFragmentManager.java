package com.brivitra.patientengagement.core.mychartweb;

import android.os.Bundle;

/**
 * Adapts a {@link MyChartWebViewFragment} to one feature (billing, medications, ...). The
 * fragment keeps the manager's class and arguments, and builds it again (no-argument
 * constructor, then {@link #setArgs}) when it is recreated.
 */
public class MyChartWebViewFragmentManager {
    private Bundle _args = new Bundle();

    public Bundle getArgs() {
        return _args;
    }

    protected void setArgs(Bundle args) {
        // A null bundle becomes an empty one, so getArgs never returns null.
        _args = args == null ? new Bundle() : args;
    }
}
