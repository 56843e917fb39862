package com.privotra.thetachat.scr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.util.Utilities;

/**
 * Display information when user finish to do register or change password
 */
public class RegisterDone extends Activity implements View.OnClickListener {
    /**
     * Shows the phone number and the password the user now has, then leads either to login or to
     * changing that password.
     */
    private SharedPreferences mPrefs;
    private String mPhone;
    private String mPass;
    private boolean createNewPass;
    private Button btnChangePass;
    private Button btnLogin;



    @Override
    /*
     * Called when the activity is first created; shows the phone number and password.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_done);
        mPrefs = Prefs.get(this);
        // The number comes from preferences written by the confirm screen, not from the intent.
        mPhone = mPrefs.getString("number", null);
        // The "verficode" extra is shown as the password and is passed on unchanged as "curPass".
        mPass = getIntent().getStringExtra("verficode");
        createNewPass = getIntent().getBooleanExtra("createNewPass", false);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvPhone = (TextView) findViewById(R.id.tv_phone);
        TextView tvPass = (TextView) findViewById(R.id.tv_password);
        tvTitle.setText(createNewPass ? R.string.congratulation_create_new_password_successfully : R.string.congratulation_create_new_account_successfully);
        tvPhone.setText("+" + mPhone);
        tvPass.setText(mPass);
        /*
         * button for changing password
         */
        btnChangePass = (Button) findViewById(R.id.btn_change_pass);
        /*
         * button for login
         */
        btnLogin = (Button) findViewById(R.id.btn_login);

        btnChangePass.setOnClickListener(this);
        btnLogin.setOnClickListener(this);


    }


    @Override
    /*
     * onClick method to check which button is pressed and open the matching screen
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Buttons are disabled only while the next screen is launched. Login finishes this
                // screen, but change-password leaves it on the stack so the user returns here.
                enableButtons(false);
                Intent intent = new Intent(this.getBaseContext(), RegisterSyncContact.class);
                // createNewPass is forwarded under the "login" key, so a new-password flow
                // continues as a login.
                intent.putExtra("login", createNewPass);
                intent.putExtra("curPass", mPass);
                startActivity(intent);
                enableButtons(true);
                finish();
                break;
            /*
             * if user press change password button
             */
            case R.id.btn_change_pass:
                enableButtons(false);
                Intent i = new Intent(this.getBaseContext(), RegisterChangePassword.class);
                i.putExtra("curPass", mPass);
                i.putExtra("login", createNewPass);
                startActivity(i);
                enableButtons(true);
                break;
        }
    }

    /*
     * Enabling or disabling the button view
     */
    private void enableButtons(boolean enabled) {
        btnChangePass.setEnabled(enabled);
        btnLogin.setEnabled(enabled);
    }

    @Override
    /*
     * Called when the activity is becoming visible to the user.
     *
     * @see android.app.Activity#onStart()
     */
    protected void onStart() {
        super.onStart();
        Utilities.startFlurry(this);
    }

    @Override
    /*
     * This method is called once the activity is no longer visible.
     *
     * @see android.app.Activity#onStop()
     */
    protected void onStop() {
        super.onStop();
        Utilities.stopFlurry(this);

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         *  handle the back key on platforms older than API 5
         *
         */
        if (Build.VERSION.SDK_INT < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    /*
     * moves the task to the back instead of closing this screen
     */ public void onBackPressed() {
        // Back sends the task to the background instead of closing, so this screen stays alive.
        moveTaskToBack(true);
        return;
    }
}
