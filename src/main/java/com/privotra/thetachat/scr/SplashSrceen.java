/*
 * Entry screen that decides, after an optional upgrade check, whether to open MyTabActivity or
 * RegisterWelcome. It first wipes the saved number and database when the stored host differs from
 * Mode.SERVER. With a network connection, a delayed handler message runs Upgrader, which calls
 * back onUpgarde. Without one, onUpgarde is called at once. Going to the main screen plays a 3D
 * flip, built by Flip3dAnimation, before the next activity starts.
 */
package com.privotra.thetachat.scr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.privotra.thetachat.beans.Prefs;
import com.privotra.thetachat.db.DbUtils;
import com.privotra.thetachat.util.Mode;
import com.privotra.thetachat.util.UIUtils;
import com.privotra.thetachat.util.Upgrader;
import com.privotra.thetachat.util.Utilities;

public class SplashSrceen extends Activity implements Upgrader.UpgradeHandler {
    public static final String TAG = SplashSrceen.class.getSimpleName();

    private static final int SHOW_LOADING = 0;
    private static final int VERSION_CHECK = 1;

    /**
     * Result of the connectivity check in onCreate; it decides whether the upgrade check runs.
     */
    private boolean mNetwork = false;

    SharedPreferences mPrefs;
    ProgressDialog mProgressDialog;

    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_LOADING:
                // Once hideLoading has run, a late SHOW_LOADING message can no longer bring the
                // dialog back.
                if (!mHide)
                    mProgressDialog = ProgressDialog.show(SplashSrceen.this, null,
                            getString(R.string.loading));
                break;

            case VERSION_CHECK:
                Upgrader.checkUpgrade(SplashSrceen.this, SplashSrceen.this);
                break;
            }
            return false;
        }
    });

    private boolean mHide = false;
    /**
     * Sets mHide before dismissing so no later loading message reopens the dialog; calling it
     * twice is harmless.
     */
    private void hideLoading() {
        mHide = true;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        mRootView = findViewById(R.id.root_splash);

        mPrefs = Prefs.get(this);

        String curHost = mPrefs.getString("host", null);
        // A changed or first-time host makes earlier account data invalid, so the number is reset
        // and the database cleared before the new host is stored.
        if (!Mode.SERVER.equals(curHost)) {

            Prefs.resetNumber(mPrefs);

            DbUtils.cleanDB(this);
            mPrefs.edit().putString("host", Mode.SERVER).commit();
            Log.i(TAG, "Change host >>" + Mode.SERVER);
        }

        mNetwork = Utilities.isConnectingToInternet(this);
        if (mNetwork) {
            // The check runs one second later, and onDestroy cancels it if the activity goes away
            // first.
            mHandler.sendEmptyMessageDelayed(VERSION_CHECK, 1000);
        } else {
            onUpgarde(2); // no network: skip the upgrade check
        }
    }

    private View mRootView;

    /**
     * Hides loading, turns the root view 0 to 90 degrees about its centre over one second, then
     * starts i and finishes this activity.
     */
    public void flipBeforeLeave(final Intent i) {
        hideLoading();

        final float centerX = mRootView.getWidth() / 2.0f;
        final float centerY = mRootView.getHeight() / 2.0f;

        final Flip3dAnimation mFlipAnimation = new Flip3dAnimation(0, 90, centerX, centerY);
        mFlipAnimation.setInterpolator(new AccelerateInterpolator());
        // Keeps the view at 90 degrees, edge-on, until the next screen appears.
        mFlipAnimation.setFillAfter(true);
        mFlipAnimation.setDuration(1000);
        mFlipAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e(TAG, "~~~~~~~~ A.N.I.M.A.T.I.O.N >> DONE ~~~~~~~~~~ ");
                startActivity(i);
                finish();
            }
        });
        mRootView.startAnimation(mFlipAnimation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mHandler.removeMessages(VERSION_CHECK);
        hideLoading();
    }

    @Override
    public void onUpgarde(int upgradeVal) {
        // Signed-in users always reach MyTabActivity; 1 only adds a warning first.
        if (Prefs.isReady(mPrefs)) {

            DialogInterface.OnClickListener okClicked = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent i = new Intent(SplashSrceen.this, MyTabActivity.class);
                    flipBeforeLeave(i);
                }
            };

            if (upgradeVal == 1) {
                hideLoading();
                UIUtils.alert(this, R.string.pls_update_version_offline_mode, okClicked);
            } else {
                Intent i = new Intent(this, MyTabActivity.class);
                flipBeforeLeave(i);
            }
        } else {

            if (upgradeVal == 1) {
                hideLoading();
                UIUtils.alertAndClose(this, R.string.pls_update_version);
            } else {

                // Unregistered users see the splash for 1.3 s before RegisterWelcome opens; the
                // finally block opens it even if the sleep is interrupted.
                Thread timer = new Thread() {
                    public void run() {
                        try {
                            sleep(1300);
                        } catch (InterruptedException e) {

                        } finally {
                            Intent i = new Intent(SplashSrceen.this, RegisterWelcome.class);
                            startActivity(i);
                            finish();
                        }
                    }
                };
                timer.start();
                Log.i("SplashScreen", "Starting Register .... ");
            }
        }
    }

    /**
     * Rotates a view about the Y axis between two angles, pivoting on the given centre point.
     */
    public static class Flip3dAnimation extends Animation {
        private final float mFromDegrees;
        private final float mToDegrees;
        private final float mCenterX;
        private final float mCenterY;

        private Camera mCamera;

        public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            mCenterX = centerX;
            mCenterY = centerY;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The Camera is created here, so applyTransformation depends on initialize running
            // first, as the framework ensures.
            mCamera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float fromDegrees = mFromDegrees;
            // From 0 to 90 degrees, interpolatedTime 0.5 gives 45 degrees.
            float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;

            final float centerX = mCenterX;
            final float centerY = mCenterY;
            final Camera camera = mCamera;

            final Matrix matrix = t.getMatrix();

            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // The camera rotates about the origin, so shifting by minus the centre before and plus
            // the centre after makes the view pivot on its centre.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
