/*
 * Builds a diagnostic tab that fills labelled text fields with device facts: brand, model, screen
 * size, RAM, internal storage, CPU cores, battery, display density, OS release and the connected
 * Wi-Fi name. onCreateView inflates the layout, and initialize looks up every field and writes the
 * first values once. While the fragment is resumed, a Handler-driven runnable refreshes the values
 * that change (free RAM, free storage, battery and Wi-Fi name) every five seconds, and onPause
 * cancels it. The size helpers pass their byte counts through convertToReadableBytes. The image
 * button launches a companion app, or opens its store page when that app cannot be launched.
 */
package com.elreto.retention;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elreto.waveapp.R;

import java.text.DecimalFormat;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DashboardDiagnostic extends Fragment implements View.OnClickListener {

	private static final String TAG = DashboardDiagnostic.class.getSimpleName();
	/**
	 * Package probed by openApp; the store links also use this constant when no launchable
	 * activity exists for it.
	 */
	private static final String WAVE_PDP_PACKAGE_NAME = "com.idea.PhoneDoctorPlus.ElreTo";

	private View rootView;
	private TextView tvBasicBrand, tvBasicModel, tvBasicResolution;
	private TextView tvStorageRamTotal, tvStorageRamAvail;
	private TextView tvStorageInternalTotal, tvStorageInternalAvail;
	private TextView tvCPUModel, tvCPUCores;
	private TextView tvBatteryLevel, tvBatteryCapacity;
	private TextView tvCameraFront, tvCameraBack;
	private TextView tvDisplayRenderer, tvDisplayGpuVersion, tvDisplayResolution;
	private TextView tvOSVersion, tvOSName;
	private TextView tvNetworkAccess;
	private ImageButton ibPhoneDoctor;
	private GLSurfaceView mGLView;

	/**
	 * Both are recreated on each onResume; onPause needs the same pair to stop the refresh chain.
	 */
	private Handler mHandler;
	private Runnable mTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.tab_diagnostic, container, false);
		initialize();
		return rootView;
	}

	/**
	 * Must run after rootView is inflated, since every lookup goes through it; each value is
	 * written once here, and only some are refreshed later by the timer.
	 */
	private void initialize() {

		tvBasicBrand = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_basic_brand);
		tvBasicModel = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_basic_model);
		tvBasicResolution = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_basic_resolution);

		tvStorageRamTotal = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_storage_ram_total);
		tvStorageRamAvail = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_storage_ram_avail);

		tvStorageInternalTotal = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_storage_is_total);
		tvStorageInternalAvail = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_storage_is_avail);

		tvCPUModel = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_cpu_model);
		tvCPUCores = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_cpu_cores);

		tvBatteryLevel = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_battery_level);
		tvBatteryCapacity = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_battery_capacity);

		tvCameraFront = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_camera_front);
		tvCameraBack = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_camera_back);

		tvDisplayRenderer = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_display_rendere);
		tvDisplayGpuVersion = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_display_gpu);
		tvDisplayResolution = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_display_resolution);

		tvOSVersion = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_os_version);
		tvOSName = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_os_name);

		tvNetworkAccess = (TextView) rootView.findViewById(R.id.tab_diagnostic_textview_network_access);
		ibPhoneDoctor = (ImageButton) rootView.findViewById(R.id.tab_diagnostic_imagebutton_phonedoctor);
		ibPhoneDoctor.setOnClickListener(this);
		// The button starts hidden, so clicks reach openApp only while it is made visible.
		ibPhoneDoctor.setVisibility(View.GONE);

		tvBasicBrand.setText(android.os.Build.BRAND);
		tvBasicModel.setText(android.os.Build.MODEL);
		tvBasicResolution.setText(getResolution());

		// Fills both RAM fields itself rather than returning a string.
		getRamInformation();
		tvStorageInternalTotal.setText("Total: " + getTotalInternalMemorySize());
		tvStorageInternalAvail.setText("Free: " + getAvailableInternalMemorySize());
		// Capitalises the first letter of the manufacturer and appends the uppercased device name,
		// e.g. manufacturer "samsung" and device "a5" give "Samsung A5".
		tvCPUModel.setText(android.os.Build.MANUFACTURER.substring(0, 1).toUpperCase() +
				android.os.Build.MANUFACTURER.substring(1) + " " + android.os.Build.DEVICE.toUpperCase());
		tvCPUCores.setText(getCpuCores());
		// The battery fields are filled once the battery broadcast arrives, not by the return of
		// this call.
		batteryLevel();
		// The renderer field receives the screen density, for example "480 dpi".
		tvDisplayRenderer.setText(getDensity());
		tvDisplayResolution.setText(getResolution());
		tvOSVersion.setText(android.os.Build.VERSION.RELEASE);

		// Shows the Wi-Fi name, or nothing when Wi-Fi is not connected.
		tvNetworkAccess.setText(getCurrentSsid(getActivity()));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.tab_diagnostic_imagebutton_phonedoctor:

				openApp(getActivity().getApplicationContext(), WAVE_PDP_PACKAGE_NAME);
				break;
		}
	}

	/**
	 * Returns true only when the package's launch intent was found and started; otherwise it opens
	 * the store page and returns false, and any exception also yields false.
	 */
	private boolean openApp(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		try {
			Intent i = manager.getLaunchIntentForPackage(packageName);
			if (i == null) {
				// Not installed: send the user to the store page
				try {
					// The market: URI needs a store app to handle it; when none does,
					// ActivityNotFoundException switches to the web store address so a browser can
					// open it. The link is built from the constant, not from packageName, and the
					// two match for the only caller.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WAVE_PDP_PACKAGE_NAME)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + WAVE_PDP_PACKAGE_NAME)));
				}

				return false;
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			// Launches through the passed application context, whereas the store fallback above
			// starts from the fragment itself.
			context.startActivity(i);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Builds a self-rescheduling runnable and posts its first run immediately, so values refresh
	 * at once on resume and then every five seconds.
	 */
	private void setTimer() {
		mTimer = new Runnable()
		{
			@Override
			public void run() {
				// The next run is queued before the refresh, so there is always one pending post;
				// onPause must remove it to end the loop.
				mHandler.postDelayed(this, 5000L);

				getRamInformation();
				tvStorageInternalAvail.setText("Free: " + getAvailableInternalMemorySize());
				batteryLevel();
				tvNetworkAccess.setText(getCurrentSsid(getActivity()));
			}
		};
		mHandler.post(mTimer);
	}

	@Override
	public void onResume() {
		// A fresh Handler on the main thread's looper, since onResume runs there; setTimer needs
		// it set first.
		mHandler = new Handler();
		setTimer();
		super.onResume();
	}

	@Override
	public void onPause() {

		// The null check covers a pause with no preceding resume; removing mTimer drops the
		// pending post and ends the refresh loop.
		if (mHandler != null)
			mHandler.removeCallbacks(mTimer);

		super.onPause();
	}

	/**
	 * On API 18 and above the GL ES version comes from the device configuration; older releases
	 * query GLES10 directly, which needs a current GL context on the calling thread.
	 */
	private String getGlVersion(Context context) {
		String version;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			ConfigurationInfo configurationInfo = activityManager
					.getDeviceConfigurationInfo();

			version = configurationInfo.getGlEsVersion();
		} else {
			version = GLES10.glGetString(GLES10.GL_VERSION);
		}

		return version;
	}

	/**
	 * Reads densityDpi from the activity's default display, e.g. 480 becomes "480 dpi".
	 */
	private String getDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics.densityDpi + " dpi";
	}

	/**
	 * Writes total and available RAM from ActivityManager.MemoryInfo straight into the two RAM
	 * fields, each formatted by convertToReadableBytes; getActivity must be non-null, which holds
	 * while the fragment is attached.
	 */
	private void getRamInformation() {
		ActivityManager activityManager = (ActivityManager) getActivity().
				getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		long totalRam = mi.totalMem;
		activityManager.getMemoryInfo(mi);
		long availableRam = mi.availMem;
		tvStorageRamTotal.setText("Total: " + convertToReadableBytes(totalRam));
		tvStorageRamAvail.setText("Free: " + convertToReadableBytes(availableRam));
	}

	/**
	 * Reads renderer and version strings from the GPUinfo preferences, showing empty text when a
	 * key is absent.
	 */
	private void getGPUinformation() {
		SharedPreferences mSharedPreference = getActivity().getSharedPreferences("GPUinfo", Context.MODE_PRIVATE);
		String RENDERER = mSharedPreference.getString("RENDERER", "");
		String VERSION = mSharedPreference.getString("VERSION", "");
		tvDisplayRenderer.setText(RENDERER);
		tvDisplayGpuVersion.setText(VERSION);
	}

	/**
	 * getRealMetrics reports the full display size including system bars, e.g. "1080 x 1920", with
	 * width first in the current orientation.
	 */
	private String getResolution() {
		Display display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics(metrics);

		return metrics.widthPixels + " x " + metrics.heightPixels;
	}

	/**
	 * Returns null unless the Wi-Fi network is connected and reports a non-empty SSID.
	 */
	private String getCurrentSsid(Context context) {
		String ssid = null;

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo != null && networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

			if (connectionInfo != null
					&& !TextUtils.isEmpty(connectionInfo.getSSID())) {
				// SSIDs are reported inside double quotes, so a reported value of "HomeNet" with
				// its quotes becomes HomeNet.
				ssid = connectionInfo.getSSID().replace("\"", "");
			}
		}

		return ssid;
	}

	// Register Battery Level Function
	private void batteryLevel() {
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state at
		// once; the receiver unregisters itself on that first delivery, so each call reads the
		// state a single time.
		BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);

				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				// Temperature arrives in tenths of a degree, so 312 becomes 31.2; the float cast
				// keeps the decimal.
				float temperature = (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int level_percent = -1;

				// Without both extras the field shows -1%; otherwise level 45 on scale 100 gives
				// 45, and integer division truncates, so level 1 on scale 3 gives 33.
				if (level >= 0 && scale > 0)
					level_percent = (level * 100) / scale;

				tvBatteryLevel.setText(level_percent + "%");
				// The capacity field shows the battery temperature.
				tvBatteryCapacity.setText(String.valueOf(temperature) + "°C");
			}
		};

		IntentFilter batteryLevelFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		getActivity().registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	// Convert to Readable String functions
	private String convertToReadableBytes(long size) {
		// Zero or negative sizes return early, which also keeps log10 away from non-positive
		// input.
		if (size <= 0)
			return "0 bytes";

		String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
		// digitGroups picks the 1024-based unit: for 1536, log10(1536)/log10(1024) is about 1.06,
		// truncated to 1, so 1536/1024 = 1.5 and the result is "1.5 KB"; 500 gives 0 and "500 B".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		// The pattern keeps at most one decimal place and groups thousands.
		DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

		return decimalFormat.format(size / Math.pow(1024, digitGroups)) + " "
				+ units[digitGroups];
	}

	/**
	 * Free space on the data partition is available blocks times block size, counting only blocks
	 * usable by ordinary apps.
	 */
	private String getAvailableInternalMemorySize() {

		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		return convertToReadableBytes(availableBlocks * blockSize);

	}

	/**
	 * The total size of the data partition is block count times block size.
	 */
	private String getTotalInternalMemorySize() {

		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		return convertToReadableBytes(totalBlocks * blockSize);

	}

	/**
	 * Counts the processors the runtime currently reports as available.
	 */
	private String getCpuCores() {
		return String.valueOf(Runtime.getRuntime().availableProcessors());
	}

	/**
	 * GL renderer that picks a random clear colour each time its surface is created and fills
	 * every frame with it.
	 */
	class ClearRenderer implements GLSurfaceView.Renderer {
		Random aleatorio = new Random();

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Define a cor para ser usada sempre que algo seja apagado do FrameBuffer
			gl.glClearColor(aleatorio.nextFloat(), aleatorio.nextFloat(), aleatorio.nextFloat(), 1);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		public void onDrawFrame(GL10 gl) {
			// Apaga os buffers do framebuffer e os seta com a cor de fundo
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}
	}
}
