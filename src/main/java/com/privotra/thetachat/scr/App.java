package com.privotra.thetachat.scr;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application class: starts ACRA, so that ACRA.getErrorReporter() works where handled errors
 * are reported. No form key, form URI or mail address is given, so reports stay on the device
 * and are sent nowhere.
 */
@ReportsCrashes(formKey = "")
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA must be initialized before any getErrorReporter call. Application.onCreate runs
		// before any activity or service starts.
		ACRA.init(this);
	}
}
