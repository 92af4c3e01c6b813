// Stand-in for the TestFlight beta SDK: does nothing.
package com.testflightapp.lib;

import android.app.Application;

public final class TestFlight {

    private TestFlight() {
    }

    public static void takeOff(Application application, String applicationToken) {
    }
}
