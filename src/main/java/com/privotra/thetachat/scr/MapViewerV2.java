/*
 * Shows a Google map in one of two modes. When the "data" extra parses as a LocationInfo, it
 * centres on that received point. Otherwise it follows the device, and the Send button returns the
 * current position to the caller as JSON under "location". A LocationClient is connected on a
 * worker thread in onResume and disconnected in onPause and onStop. Once connected it requests
 * updates, and each fix passes through setMyLocation into setLocation, which builds the camera and
 * marker in the background and applies them on the UI thread.
 */
package com.privotra.thetachat.scr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.privotra.thetachat.util.DateUtils;
import com.privotra.thetachat.util.JsonUtils;
import com.privotra.thetachat.util.UIUtils;

import java.util.Locale;

import org.jivesoftware.smackx.packet.LocationInfo;

public class MapViewerV2 extends FragmentActivity implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
		View.OnClickListener {
	private static final String TAG = MapViewerV2.class.getSimpleName() ;
	/**
	 * Shared by all instances: high accuracy, with updates about every 4 seconds.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(4000) // 4 seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(
					LocationRequest.PRIORITY_HIGH_ACCURACY
			); 

	/**
	 * Used to title the marker with the first address line of the point.
	 */
	protected Geocoder geocoder;
	protected GoogleMap myMap;
	protected LocationManager locationManager;
	protected LocationClient myLocationClient;
	/**
	 * Non-null only for a received location; it then overrides every device fix.
	 */
	protected LocationInfo locationInfo;
	protected LocationInfo locationInfoTemp;

	/**
	 * Stays true unless a received location parses in onCreate.
	 */
	protected boolean sendLocation = true;
	/**
	 * Start of the elapsed-time values in the log lines.
	 */
	Long startTime ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startTime = DateUtils.nowTime() ;
		setContentView(R.layout.map_view_v2);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Try to obtain the map from the SupportMapFragment.
		SupportMapFragment smFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// May be null, so each later map call checks myMap first.
		myMap = smFragment.getMap();

		// Check if we were successful in obtaining the map.
		if (myMap != null) {
			myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			myMap.setMyLocationEnabled(true);
			UiSettings settings = myMap.getUiSettings();
			settings.setCompassEnabled(true);
			settings.setMyLocationButtonEnabled(true);
			settings.setZoomControlsEnabled(true);
			settings.setAllGesturesEnabled(true);
			settings.setRotateGesturesEnabled(true);
			settings.setScrollGesturesEnabled(true);
			settings.setTiltGesturesEnabled(true);
			settings.setZoomGesturesEnabled(true);
		}
		geocoder = new Geocoder(this, Locale.getDefault());
		// This activity receives both the connection callbacks and the failure callback.
		myLocationClient = new LocationClient(getApplicationContext(), this, this);

		String info = getIntent().getStringExtra("data");
		if (info != null) {
			Log.e("MapViewerV2", info);
			locationInfo = JsonUtils.parseLocation(info);
			if (locationInfo != null) {
				// A received location turns off send mode, which hides the Send button on connect
				// and changes the title.
				sendLocation = false;
				locationInfoTemp = null;
			}
		}

		((TextView)findViewById(R.id.title)).setText(sendLocation ? R.string.send_location : R.string.outgoing_location);
		findViewById(R.id.btn_send).setOnClickListener(this);
		Long endTime = DateUtils.nowTime() ;
		Log.e(TAG+"onCreate","onCreate time: "+(endTime -startTime));
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG+":onLocationChanged","location changed: "+(DateUtils.nowTime() - startTime));
		// Only live fixes in send mode redraw the marker, passing true.
		if (locationInfo == null && sendLocation) setMyLocation(location, true);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG+":onConnectionFailed","ConnectionResult: "+connectionResult.getErrorCode()+"/"+connectionResult.toString());
	}
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG+":onConnected","onConnected");
		if (myLocationClient != null) {
			myLocationClient.requestLocationUpdates(REQUEST, this);
			// The last known fix only moves the camera (false). In received mode, setMyLocation
			// draws the received point with its marker instead.
			setMyLocation(myLocationClient.getLastLocation(), false);
		}

		// Shown again on every connect because onPause hides it.
		findViewById(R.id.btn_send).setVisibility(sendLocation ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG+":onDisconnected","onDisconnected");
		if (myLocationClient != null) {
			myLocationClient.removeLocationUpdates(this);
		}
	}

	private void setMyLocation(Location location, boolean isMyLocationChanged) {
		// The received point takes priority; the device location is used only when the map exists
		// and a fix is present.
		if (locationInfo != null) {
			setLocation(locationInfo.x, locationInfo.y, true);
		} else if (myMap != null && location != null) {
			setLocation(location.getLatitude(), location.getLongitude(), isMyLocationChanged);
		}
	}

	private void setLocation(final double x1, final double y1, final boolean isMyLocationChanged) {
		new AsyncTask<Object, Object, Boolean>() {
			protected Boolean doInBackground(Object... params) {
				final CameraPosition pos;
				final MarkerOptions options;
				// x is used as latitude and y as longitude.
				final LatLng latLng = new LatLng(x1, y1);
				// Fixed zoom of 15.5 with north up.
				pos = new CameraPosition.Builder()
				.target(latLng)
				.zoom(15.5f)
				.bearing(0)
				.build();
				options = new MarkerOptions();
				options.position(latLng);
				options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				
				try {
					// The geocoder lookup may block, which is why this runs off the UI thread. Any
					// exception, including an empty result list, falls to the catch.
					options.title(geocoder.getFromLocation(x1,y1,1).get(0).getAddressLine(0));
				} catch (Exception e) {
					if (!sendLocation) 
						options.title(getString(sendLocation ? R.string.here : R.string.outgoing_location));
				}
				// Map changes are posted to the UI thread because the GoogleMap object must be
				// used from it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (myMap != null) {
							myMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
							// 요청된 경우에만 마커를 다시 그린다
							if (isMyLocationChanged) {
								// Clearing first keeps a single marker on the map.
								myMap.clear();
								myMap.addMarker(options).showInfoWindow();
							}
						}
					}
				});
				return Boolean.TRUE;
			}
		}.execute();
	}

	@Override
	protected void onPause() {
		// Hidden before pausing so it cannot be tapped while disconnected.
		findViewById(R.id.btn_send).setVisibility(View.GONE);
		super.onPause();
		if (myLocationClient != null) {
			myLocationClient.disconnect();
		}
	}

	@Override
	protected void onResume() {
		Log.e(TAG+":onResume","Time : "+(DateUtils.nowTime() - startTime));
		super.onResume();
        // Connecting runs on a new thread so onResume returns immediately; the result arrives via
        // onConnected or onConnectionFailed.
        new Thread(
        		new Runnable() {
        			public void run() {
        				if (myLocationClient != null) {
        					myLocationClient.connect();
        				}
        				Thread.interrupted();
        				}
        		})
        		.start();
        
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			if (myMap != null) {
				// Sends the map's my-location layer position, not the client's last fix.
				Location location = myMap.getMyLocation();
				if (location != null) {
					LocationInfo info = new LocationInfo(location.getLatitude(), location.getLongitude());
					Intent intent = new Intent();
					intent.putExtra("location", JsonUtils.buildLocation(info));
					setResult(RESULT_OK, intent);
					finish();
				} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					UIUtils.alert(this, R.string.cannot_get_your_location_info);
				} else {
					UIUtils.alert(this, R.string.cannot_get_your_location_maybe_your_gps_seems_to_be_disabled_do_you_want_to_enable_it, true, R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}, R.string.no, null);
				}
			} else {
				UIUtils.alert(this, R.string.cannot_get_your_location_info);
			}
			break;
		}
	}

	@Override
	protected void onStop() {
		// Disconnecting again here matches onPause, so the client is released whichever callback
		// runs.
		if (myLocationClient != null) {
			myLocationClient.disconnect();
		}
		super.onStop();
	}
}
