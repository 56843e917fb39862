package com.privotra.thetachat;

import android.content.Intent;
import android.os.Build;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/** Where Robolectric's stand-ins for Android differ from Android itself, these give Android's own behaviour back. */
public class AndroidRules {
    /**
     * Implicit service intents are refused only for apps that target Lollipop or later
     * (Robolectric refuses them for every app). The app targets 19.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceIntents extends ShadowContextImpl {
        /**
         * Only this check is replaced; the rest of ContextImpl keeps Robolectric's behaviour.
         */
        @Implementation
        @Override
        protected void validateServiceIntent(Intent service) {
            // Below Lollipop, implicit service intents pass unchecked; at Lollipop or later,
            // Robolectric's refusal applies.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
                super.validateServiceIntent(service);
        }
    }

    /** Android's own TabHost: it tells of a tab change only when the tab changes (Robolectric's tells of every call). */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Android's own tab specs, which the real TabHost reads. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
