/*
 * Holds the app's push-message permission name as a constant.
 */
package com.privotra.thetachat.scr;

public final class Manifest {
	
	public static final class permission {
		public static final String C2D_MESSAGE = "com.privotra.thetachat.scr.permission.C2D_MESSAGE";
	}
}
