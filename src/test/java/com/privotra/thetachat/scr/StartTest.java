package com.privotra.thetachat.scr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.privotra.thetachat.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallGoesFromSplashToRegisterWelcome() throws Exception {
        AppHost host = new AppHost();
        host.start(SplashSrceen.class);
        Activity a = host.runUntil(RegisterWelcome.class, 15000);
        assertTrue(host.describe(), a instanceof RegisterWelcome);

        Spinner countries = (Spinner) a.findViewById(R.id.countries);
        assertTrue(countries.getCount() > 100);
        assertNotNull((EditText) a.findViewById(R.id.et_phone_no));
        assertNotNull((EditText) a.findViewById(R.id.register_code_country));
        assertNotNull((Button) a.findViewById(R.id.btn_login));
        assertNotNull((Button) a.findViewById(R.id.btn_register_new));
        assertNotNull((TextView) a.findViewById(R.id.btn_forgot_your_password));
    }
}
