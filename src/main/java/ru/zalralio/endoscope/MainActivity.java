/*
 * Runs a USB video-class endoscope: it finds attached UVC devices, takes the user through the
 * CAMERA runtime permission and then the USB permission, opens the camera and shows its preview on
 * a SurfaceView. The flow is onStart → scanDevices → showUsbNeeded → ensureCameraPermission →
 * requestUsbPermission → the USBMonitor connect callback → openCamera → startPreviewIfReady, which
 * runs once a valid surface exists. Camera objects and camState are changed only by tasks posted
 * to camHandler, and views are touched through runOnUiThread. The NV21 frame callback keeps the
 * newest frame for stills, passes frames to an active recorder and measures fps. Frame size and
 * the last frame are shared under frameLock.
 */
package ru.zalralio.endoscope;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    private static final String TAG = "EndoscopeCam";
    /**
     * Private action for the USB permission PendingIntent; usbPermissionReceiver ignores
     * broadcasts with any other action.
     */
    private static final String ACTION_USB_PERMISSION = "org.example.endoscope.USB_PERMISSION";
    /**
     * takePhoto and toggleRecording use this below API 29 and return right after asking, so the
     * user must tap again once storage is granted.
     */
    private static final int REQ_STORAGE = 1;
    private static final int REQ_CAMERA = 2;

    /**
     * Continuation parked while the CAMERA dialog is open. It is consumed once in
     * onRequestPermissionsResult, and a second ensureCameraPermission call before the result
     * arrives replaces it.
     */
    private Runnable afterCamera;

    /** States of the UVC camera. */
    private static final int STATE_IDLE = 0;
    /**
     * Only stopPreviewSafe sets this: the camera is still open but has no preview. openCamera sets
     * IDLE while it opens the device.
     */
    private static final int STATE_OPENED = 1;
    private static final int STATE_PREVIEW = 2;

    // UI
    private AspectRatioSurfaceView preview;
    private TextView status, recTimer;
    private View emptyState;
    private TextView btnRescan, btnAllow, btnOverlay, btnOpenSettings, hintText;
    private TextView btnPhoto, btnRec, btnGallery, btnSettings;

    // threading
    private HandlerThread camThread;
    /**
     * Every open, stop, preview and size change is posted here, so these run in order on one
     * looper and never overlap.
     */
    private Handler camHandler;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // camera / usb
    private USBMonitor usbMonitor;
    private UVCCamera camera;
    /**
     * Volatile because camThread writes it while the UI thread and the frame callback read it.
     */
    private volatile int camState = STATE_IDLE;
    /**
     * Set in onPostResume and cleared in onPause; the permission receiver schedules an automatic
     * retry only while this is true.
     */
    private volatile boolean activityResumed;
    /**
     * Only the Allow button sets this, to 1; the permission receiver decrements it on each
     * automatic retry.
     */
    private int autoRetriesLeft;
    /**
     * elapsedRealtime taken just before the last UsbManager.requestPermission call. The receiver
     * subtracts it to see how quickly the result came back.
     */
    private long lastRequestAt;
    private boolean usbPermReceiverRegistered;
    /**
     * Written by showUsbNeeded on every call, including null. The Allow button and the denial
     * paths use it as their target device.
     */
    private UsbDevice lastSeenDevice;
    private List<Size> supportedSizes = new ArrayList<>();
    private Size currentSize;
    /**
     * Written by the SurfaceHolder callbacks on the UI thread and read on camThread, hence
     * volatile.
     */
    private volatile Surface previewSurface;

    // latest frame + recording + fps
    private final Object frameLock = new Object();
    /**
     * Replaced by a new array on every frame and never changed after that. Readers either clone it
     * (takePhoto) or only read it (the recorder).
     */
    private byte[] lastFrame;
    private long lastFramePts;
    /**
     * The 640x480 defaults apply until openCamera reads the real preview size. Both values are
     * always rounded down to even, and every access goes through frameLock.
     */
    private int frameW = 640, frameH = 480;
    private int lastFps;
    /**
     * fpsWindowStart of 0 means no measuring window is open yet. startPreviewIfReady resets it, so
     * the first frame after a restart opens a new window.
     */
    private long fpsWindowStart, fpsCount;

    private VideoRecorder recorder;
    private Uri lastPhotoUri;

    /**
     * Stops setRecUi from posting a second copy of recTicker while one is already scheduled.
     */
    private boolean recTickerOn;

    // -------------------------------------------------------------------------
    // lifecycle
    // -------------------------------------------------------------------------

    private SharedPreferences prefs() {
        // The "size" key holds the chosen resolution as "WxH", for example "1280x720". chooseSize
        // reads it and applySize writes it.
        return getSharedPreferences("endoscope", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The worker thread must exist before the surface callbacks and the USB listener run,
        // since both post to camHandler.
        camThread = new HandlerThread("uvc-cam");
        camThread.start();
        camHandler = new Handler(camThread.getLooper());

        preview = findViewById(R.id.preview);
        status = findViewById(R.id.status);
        recTimer = findViewById(R.id.recTimer);
        emptyState = findViewById(R.id.emptyState);
        btnRescan = findViewById(R.id.btnRescan);
        btnAllow = findViewById(R.id.btnAllow);
        btnOverlay = findViewById(R.id.btnOverlay);
        btnOpenSettings = findViewById(R.id.btnOpenSettings);
        hintText = findViewById(R.id.hintText);
        btnPhoto = findViewById(R.id.btnPhoto);
        btnRec = findViewById(R.id.btnRec);
        btnGallery = findViewById(R.id.btnGallery);
        btnSettings = findViewById(R.id.btnSettings);

        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {}

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                // A new or resized surface is stored first. Any running preview is then restarted
                // on camThread, so startPreviewIfReady binds to this surface.
                previewSurface = holder.getSurface();
                camHandler.post(() -> {
                    if (camState == STATE_PREVIEW) stopPreviewSafe();
                    startPreviewIfReady();
                });
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared before the stop is posted, so a startPreviewIfReady already queued sees
                // null and does not bind the dead surface.
                previewSurface = null;
                camHandler.post(MainActivity.this::stopPreviewSafe);
            }
        });

        btnRescan.setOnClickListener(v -> scanDevices());
        btnAllow.setOnClickListener(v -> {
            autoRetriesLeft = 1; // a manual request gets one automatic retry
            if (lastSeenDevice != null) {
                // The CAMERA grant comes first, and only then is the USB permission requested for
                // the device last shown in the empty state.
                ensureCameraPermission(() -> requestUsbPermission(lastSeenDevice));
            }
        });
        btnOverlay.setOnClickListener(v -> openOverlaySettings());
        btnOpenSettings.setOnClickListener(v -> {
            try {
                // Opens this app's system details page; any failure to start it ends in a toast.
                startActivity(new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
            } catch (Throwable t) {
                toast("Не удалось открыть настройки");
            }
        });
        btnPhoto.setOnClickListener(v -> takePhoto());
        btnRec.setOnClickListener(v -> toggleRecording());
        btnGallery.setOnClickListener(v -> openGallery());
        btnSettings.setOnClickListener(v -> showSettings());

        // Created here but registered only in onStart, and unregistered in onStop.
        usbMonitor = new USBMonitor(this, monitorListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The monitor is registered before the scan so that attach events which arrive during the
        // scan are not lost.
        usbMonitor.register();
        scanDevices();
    }

    @Override
    protected void onStop() {
        // Recording and preview stop on camThread, but the camera stays open. A later
        // surfaceChanged posts startPreviewIfReady, which resumes the preview on the same camera.
        camHandler.post(() -> {
            stopRecordingSync();
            stopPreviewSafe();
        });
        try { usbMonitor.unregister(); } catch (Throwable ignored) {}
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The receiver reads this flag to allow automatic retries only while the activity is in
        // the foreground.
        activityResumed = true;
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown is queued on camThread. quitSafely below still lets already-queued tasks run,
        // this one included, before the looper ends.
        camHandler.post(() -> {
            stopRecordingSync();
            stopCamera();
        });
        if (usbMonitor != null) {
            try { usbMonitor.destroy(); } catch (Throwable ignored) {}
            // A null usbMonitor marks the activity as destroyed; scanDevices checks for it before
            // touching the UI.
            usbMonitor = null;
        }
        if (usbPermReceiverRegistered) {
            try { unregisterReceiver(usbPermissionReceiver); } catch (Throwable ignored) {}
            usbPermReceiverRegistered = false;
        }
        // quitSafely runs the messages that are already due, including the teardown above, and
        // then stops the looper.
        camThread.quitSafely();
        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // USB discovery + permission
    // -------------------------------------------------------------------------

    private final USBMonitor.OnDeviceConnectListener monitorListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            // Devices that are not UVC are ignored, so attaching other USB hardware starts no
            // permission flow.
            if (isUvc(device)) {
                runOnUiThread(() -> ensureCameraPermission(() -> requestUsbPermission(device)));
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            // Recording stops on any detach. The camera closes only if the detached device is the
            // one that is open.
            camHandler.post(() -> {
                stopRecordingSync();
                if (camera != null && device.equals(camera.getDevice())) {
                    stopCamera();
                }
            });
            runOnUiThread(() -> {
                // This read happens on the UI thread and may still see a non-idle state if the
                // posted stopCamera has not run yet; in that case showUsbNeeded is skipped here.
                if (camState == STATE_IDLE) showUsbNeeded(null);
            });
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // Called once USBMonitor has a control block for the device. Opening is moved to
            // camThread, where all camera state lives.
            camHandler.post(() -> openCamera(device, ctrlBlock));
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            camHandler.post(() -> {
                // A disconnect of some other device leaves the current camera running.
                if (camera != null && device.equals(camera.getDevice())) {
                    stopCamera();
                    runOnUiThread(() -> showUsbNeeded(null));
                }
            });
        }

        @Override
        public void onCancel(UsbDevice device) {
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this, "Доступ к USB не выдан: нажми «Разрешить» в диалоге",
                        Toast.LENGTH_LONG).show();
                // Falls back to the last device shown when the callback gives no device, so the
                // Allow button can still target it.
                showUsbNeeded(device != null ? device : lastSeenDevice);
            });
        }
    };

    /**
     * Returns true for device class VIDEO or MISC. Otherwise it scans the interfaces and returns
     * true on the first one of class VIDEO, and false if none match.
     */
    private static boolean isUvc(UsbDevice device) {
        int cls = device.getDeviceClass();
        if (cls == UsbConstants.USB_CLASS_VIDEO || cls == UsbConstants.USB_CLASS_MISC) return true;
        // Composite devices report class 0 at device level; check interfaces too.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            android.hardware.usb.UsbInterface itf = device.getInterface(i);
            if (itf != null && itf.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    /** Runs next once CAMERA is granted; Android requires it for USB video devices. */
    private void ensureCameraPermission(Runnable next) {
        // When CAMERA is already granted, next runs at once on the caller's thread with no dialog.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            next.run();
            return;
        }
        Log.i(TAG, "requesting CAMERA (required by Android for USB video devices)");
        afterCamera = next;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // The continuation is taken and cleared before the grant check, so it runs at most
            // once and a denial discards it.
            Runnable next = afterCamera;
            afterCamera = null;
            // An empty grantResults array, as on a cancelled dialog, is treated the same as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "CAMERA granted");
                if (next != null) next.run();
            } else {
                Log.i(TAG, "CAMERA denied — USB permission dialog will never show");
                toast("Android требует разрешение «Камера» для USB-видео — без него доступ закрыт");
                if (lastSeenDevice != null) showUsbNeeded(lastSeenDevice);
            }
        }
    }

    @SuppressWarnings("deprecation") // getParcelableExtra(String) for API < 33
    private static UsbDevice extractDevice(Intent intent) {
        // From API 33 the typed overload is used; older versions fall back to the deprecated
        // untyped call below.
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    /** Request USB permission directly via UsbManager with our own explicit-package PendingIntent. */
    private void requestUsbPermission(UsbDevice device) {
        // Null is a no-op. This is how a delayed retry for a broadcast that carried no device
        // ends.
        if (device == null) return;
        UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
        Log.i(TAG, "requestPermission: " + deviceLabel(device)
                + " hasPermission=" + um.hasPermission(device) + " resumed=" + activityResumed);
        // When permission is already held, the device goes to usbMonitor without a system dialog.
        if (um.hasPermission(device)) {
            if (usbMonitor != null) usbMonitor.requestPermission(device);
            return;
        }

        // One private receiver, registered once for this Activity's lifetime.
        if (!usbPermReceiverRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above the export flag is passed explicitly; older versions use the
                // two-argument overload.
                registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(usbPermissionReceiver, filter);
            }
            usbPermReceiverRegistered = true;
        }

        // Explicit package, and MUTABLE on Android 12+.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The system writes EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED into this intent, which
        // needs a mutable PendingIntent on API 31 and above.
        if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        Intent req = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
        // Request code 0 plus FLAG_UPDATE_CURRENT reuses one PendingIntent for every request
        // instead of creating a new one each time.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, req, flags);

        try {
            // The timestamp is taken before the call, so the receiver's delta covers the whole
            // time until the result is delivered.
            lastRequestAt = SystemClock.elapsedRealtime();
            um.requestPermission(device, pi);
            Log.i(TAG, "requestPermission: sent, waiting for system dialog / broadcast");
            // The waiting hint is shown only while no camera is open, so it never overwrites the
            // live fps status.
            runOnUiThread(() -> {
                if (camState == STATE_IDLE) {
                    status.setText("Подтверди доступ к USB в диалоге…");
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "requestPermission failed", t);
            runOnUiThread(() -> toast("Система не дала запросить доступ: "
                    + t.getClass().getSimpleName()));
        }
    }

    /** Handles the USB permission result; a denial arriving within 600 ms while resumed
     *  gets a delayed retry if retries are left. */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops any broadcast whose action does not match the private permission action.
            if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
            UsbDevice device = extractDevice(intent);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Log.i(TAG, "permission broadcast: granted=" + granted
                    + " device=" + (device == null ? "null" : deviceLabel(device))
                    + " dtMs=" + (SystemClock.elapsedRealtime() - lastRequestAt));
            // A grant with a device goes to usbMonitor. A grant without a device falls through to
            // the denial branches.
            if (granted && device != null) {
                if (usbMonitor != null) usbMonitor.requestPermission(device);
            } else if (SystemClock.elapsedRealtime() - lastRequestAt < 600
                    && activityResumed && autoRetriesLeft > 0) {
                autoRetriesLeft--;
                ui.postDelayed(() -> requestUsbPermission(device), 400);
            } else {
                runOnUiThread(() -> {
                    toast("Диалог не показан. Нажми «Разрешить поверх других окон» и повтори");
                    showUsbNeeded(device != null ? device : lastSeenDevice);
                });
            }
        }
    };

    private boolean hasUsbPermission(UsbDevice device) {
        // Any exception from UsbManager is reported as no permission.
        try {
            UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
            return um.hasPermission(device);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Opens the per-app overlay permission screen, falling back to the general list,
     *  and finally to a toast with the path. */
    private void openOverlaySettings() {
        // The per-package overlay screen is tried first. If it cannot be started, the general
        // overlay list is tried, and as a last step a toast gives the settings path.
        try {
            startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.fromParts("package", getPackageName(), null)));
        } catch (Throwable t) {
            try {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            } catch (Throwable t2) {
                toast("Открой: Настройки → Приложения → Эндоскоп → Другие разрешения");
            }
        }
    }

    private void scanDevices() {
        // Runs off the main thread. Every device is logged, and the first UVC device in list order
        // is picked.
        new Thread(() -> {
            UsbDevice pick = null;
            int total = 0;
            try {
                for (UsbDevice d : usbMonitor.getDeviceList()) {
                    total++;
                    Log.i(TAG, "scan: device " + deviceLabel(d)
                            + " class=" + d.getDeviceClass() + " uvc=" + isUvc(d)
                            + " granted=" + hasUsbPermission(d));
                    if (pick == null && isUvc(d)) {
                        pick = d;
                    }
                }
            } catch (Throwable t) {
                // A failed scan leaves pick null, so the empty state shows the connect hint and no
                // Allow button.
                Log.w(TAG, "scan failed", t);
            }
            Log.i(TAG, "scan: total=" + total + " picked="
                    + (pick == null ? "none" : deviceLabel(pick)));
            UsbDevice found = pick;
            runOnUiThread(() -> {
                if (usbMonitor == null) return; // activity already destroyed
                showUsbNeeded(found);
            });
        }, "usb-scan").start();
    }

    private void showUsbNeeded(UsbDevice device) {
        // Assigned on the caller's thread before the UI post, even when a camera is already
        // active, which is why openCamera can call this from camThread.
        lastSeenDevice = device;
        runOnUiThread(() -> {
            // With a camera open, nothing on screen changes.
            if (camState != STATE_IDLE) return;
            // When a device is already permitted, the hint screen is skipped and only the CAMERA
            // permission is ensured before handing the device to usbMonitor.
            if (device != null && hasUsbPermission(device)) {
                // Permission already granted: connect right away.
                Log.i(TAG, "showUsbNeeded: permission granted, connecting");
                ensureCameraPermission(() -> {
                    if (usbMonitor != null) usbMonitor.requestPermission(device);
                });
                return;
            }
            Log.i(TAG, "showUsbNeeded: device=" + (device == null ? "null" : deviceLabel(device))
                    + " overlayAllow=" + android.provider.Settings.canDrawOverlays(this));
            emptyState.setVisibility(View.VISIBLE);
            status.setText("");
            // The overlay permission is checked again here. Its state picks which of the two hints
            // is shown and whether the overlay button appears.
            boolean overlaysOk = android.provider.Settings.canDrawOverlays(this);
            // The overlay button only appears if there is a device and we still lack it.
            btnOverlay.setVisibility((device != null && !overlaysOk) ? View.VISIBLE : View.GONE);
            // The Allow button appears only when there is a device to request permission for.
            btnAllow.setVisibility(device == null ? View.GONE : View.VISIBLE);
            if (device == null) {
                hintText.setText("Подключи USB-эндоскоп\nчерез OTG-переходник");
            } else if (!overlaysOk) {
                hintText.setText("Эндоскоп найден: " + deviceLabel(device)
                        + "\nЧтобы появился диалог доступа, разреши приложению\n«поверх других окон»:");
            } else {
                hintText.setText("Эндоскоп найден: " + deviceLabel(device)
                        + "\nНажми «Разрешить доступ»: Android запросит камеру\n(требование системы для USB-видео) и доступ к USB.");
            }
        });
    }

    /**
     * Falls back to a fixed name when the product name is null or empty. IDs are printed as
     * four-digit lowercase hex, so vendor 171 and product 18 give "(00ab:0012)".
     */
    private static String deviceLabel(UsbDevice d) {
        String name = d.getProductName();
        if (name == null || name.isEmpty()) name = "USB-камера";
        return String.format(Locale.US, "%s (%04x:%04x)", name, d.getVendorId(), d.getProductId());
    }

    // -------------------------------------------------------------------------
    // camera
    // -------------------------------------------------------------------------

    private void openCamera(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        // Runs on camThread. Any previous camera is fully released first, so at most one UVCCamera
        // is ever open.
        stopCamera();
        camState = STATE_IDLE;
        runOnUiThread(() -> { showEmpty(false); status.setText("Подключение…"); });

        UVCCamera cam = new UVCCamera();
        try {
            // If open fails, the half-built camera is destroyed and the UI returns to the empty
            // state for this device.
            cam.open(ctrlBlock);
            Log.i(TAG, "openCamera: open ok, sizes=" + cam.getSupportedSizeList().size());
        } catch (Throwable t) {
            Log.e(TAG, "open failed", t);
            try { cam.destroy(); } catch (Throwable ignored) {}
            showUsbNeeded(device);
            runOnUiThread(() -> Toast.makeText(this, "Камера не открылась", Toast.LENGTH_SHORT).show());
            return;
        }

        supportedSizes = cam.getSupportedSizeList();
        // The preferred or chosen size is tried first, then 640x480. Only if both fail in every
        // frame format is the camera dropped.
        Size pick = chooseSize(supportedSizes);
        boolean ok = false;
        if (pick != null) ok = trySetSize(cam, pick.width, pick.height);
        if (!ok) ok = trySetSize(cam, 640, 480);
        if (!ok) {
            Log.e(TAG, "no workable preview size");
            try { cam.destroy(); } catch (Throwable ignored) {}
            showUsbNeeded(device);
            runOnUiThread(() -> Toast.makeText(this, "Камера не поддерживает известные режимы", Toast.LENGTH_LONG).show());
            return;
        }

        // The camera is published only after a size has been accepted, so other camHandler tasks
        // never see a camera without a preview size.
        camera = cam;
        Size actual = cam.getPreviewSize();
        if (actual != null) {
            currentSize = actual;
            synchronized (frameLock) {
                // & ~1 rounds an odd dimension down to even, for example 1279 becomes 1278, since
                // NV21 has one chroma sample per 2x2 block.
                frameW = actual.width & ~1;
                frameH = actual.height & ~1;
            }
        }
        // Frames are delivered as NV21, which is the layout that onFrame and takePhoto expect.
        cam.setFrameCallback(frameCallback, UVCCamera.PIXEL_FORMAT_NV21);
        // The sizes are copied into locals on camThread, so the UI post uses exactly the values
        // set here.
        int w = frameW, h = frameH;
        runOnUiThread(() -> preview.setVideoSize(w, h));
        // If the surface does not exist yet, surfaceChanged starts the preview later.
        startPreviewIfReady();
    }

    /**
     * Example: 1280x720 has area 921600 > 307200, so MJPEG is tried first, while 640x480 tries
     * YUYV first. The frame rate is fixed at 1 to 30 fps with default bandwidth, and the first
     * format the camera accepts wins.
     */
    private boolean trySetSize(UVCCamera cam, int w, int h) {
        // Prefer MJPEG above 640x480, YUYV otherwise.
        int[] formats = ((long) w * h > 640L * 480L)
                ? new int[]{UVCCamera.FRAME_FORMAT_MJPEG, UVCCamera.FRAME_FORMAT_YUYV}
                : new int[]{UVCCamera.FRAME_FORMAT_YUYV, UVCCamera.FRAME_FORMAT_MJPEG};
        for (int format : formats) {
            try {
                cam.setPreviewSize(w, h, 1, 30, format, UVCCamera.DEFAULT_BANDWIDTH);
                Log.i(TAG, "preview size " + w + "x" + h + (format == UVCCamera.FRAME_FORMAT_MJPEG ? " mjpeg" : " yuyv"));
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "setPreviewSize " + w + "x" + h + " fmt=" + format + " failed", t);
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty list, and then openCamera goes straight to the 640x480
     * fallback.
     */
    private Size chooseSize(List<Size> list) {
        if (list == null || list.isEmpty()) return null;
        String pref = prefs().getString("size", null);
        Size best = null;
        for (Size s : list) {
            if (s == null || s.width <= 0 || s.height <= 0) continue;
            // An entry equal to the saved "WxH" preference is returned at once.
            if (pref != null && pref.equals(s.width + "x" + s.height)) return s;
            if (best == null) {
                best = s;
                continue;
            }
            // Without a matching preference, the result is the largest size not above 1280x720, or
            // the smallest size if all are larger. Example: 640x480, 1920x1080, 1280x720 gives
            // 640x480 first. 1920x1080 is too big and is skipped. 1280x720, at 921600, is not too
            // big and is larger, so it wins.
            long area = (long) s.width * s.height;
            long bestArea = (long) best.width * best.height;
            boolean bestTooBig = bestArea > 1280L * 720L;
            boolean thisTooBig = area > 1280L * 720L;
            if (bestTooBig && !thisTooBig) {
                best = s;
                continue;
            }
            if (bestTooBig == thisTooBig) {
                if (bestTooBig ? area < bestArea : area > bestArea) {
                    best = s;
                }
            }
        }
        return best;
    }

    /**
     * Needs both an open camera and a valid surface. A failure is only logged and leaves camState
     * unchanged.
     */
    private void startPreviewIfReady() {
        if (camera == null) return;
        Surface s = previewSurface;
        if (s == null || !s.isValid()) return;
        try {
            camera.setPreviewDisplay(s);
            camera.startPreview();
            camState = STATE_PREVIEW;
            // Resets the fps window, so the first frame after a restart starts a fresh measurement
            // instead of counting across the gap.
            synchronized (frameLock) {
                fpsCount = 0;
                fpsWindowStart = 0;
            }
            runOnUiThread(() -> {
                showEmpty(false);
                updateStatusText();
            });
        } catch (Throwable t) {
            Log.e(TAG, "startPreview failed", t);
        }
    }

    private void stopPreviewSafe() {
        // Moves only from PREVIEW to OPENED. Calling it again, or with no camera, does nothing.
        if (camera != null && camState == STATE_PREVIEW) {
            try { camera.stopPreview(); } catch (Throwable ignored) {}
            camState = STATE_OPENED;
        }
    }

    private void stopCamera() {
        stopPreviewSafe();
        if (camera != null) {
            // The frame callback is removed before close, so onFrame receives no frames while the
            // camera is torn down. Each step swallows its own error so the next one still runs.
            try { camera.setFrameCallback(null, 0); } catch (Throwable ignored) {}
            try { camera.close(); } catch (Throwable ignored) {}
            try { camera.destroy(); } catch (Throwable ignored) {}
            camera = null;
            currentSize = null;
            supportedSizes = new ArrayList<>();
        }
        // Always ends in IDLE, even when no camera was open, which the caller openCamera relies
        // on.
        camState = STATE_IDLE;
    }

    /**
     * Example output is "1280×720 · 30 fps". In the OPENED state the text is left unchanged.
     */
    private void updateStatusText() {
        if (camState == STATE_PREVIEW) {
            status.setText(String.format(Locale.US, "%d×%d · %d fps", frameW, frameH, lastFps));
        } else if (camState == STATE_IDLE) {
            status.setText("");
        }
    }

    /** Called on the UVC worker thread. */
    private final IFrameCallback frameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
            int w, h;
            synchronized (frameLock) {
                w = frameW;
                h = frameH;
            }
            // NV21 size is a full Y plane plus half that for interleaved VU: 640x480 needs 460800
            // bytes. Shorter buffers are dropped, for example right after a size change.
            int need = w * h * 3 / 2;
            if (frame == null || frame.remaining() < need) return;
            long ts = System.nanoTime() / 1000L; // microseconds
            // A new array for each frame lets lastFrame and the recorder share it without later
            // writes changing it.
            byte[] snapshot = new byte[need];
            frame.get(snapshot);
            ((Buffer) frame).position(0);
            synchronized (frameLock) {
                lastFrame = snapshot;
                lastFramePts = ts;
            }
            VideoRecorder rec = recorder;
            if (rec != null && rec.isRecording()) {
                rec.submit(snapshot, ts);
            }
            // The first frame only opens the window; later frames are counted. Example: 29 frames
            // in 1.02 s gives 29·10⁹/1.02·10⁹ = 28 after integer division, and the status text is
            // then refreshed.
            long now = System.nanoTime();
            if (fpsWindowStart == 0) {
                fpsWindowStart = now;
                fpsCount = 0;
            } else {
                fpsCount++;
                if (now - fpsWindowStart >= 1_000_000_000L) {
                    lastFps = (int) (fpsCount * 1_000_000_000L / (now - fpsWindowStart));
                    fpsCount = 0;
                    fpsWindowStart = now;
                    runOnUiThread(MainActivity.this::updateStatusText);
                }
            }
        }
    };

    // -------------------------------------------------------------------------
    // photo
    // -------------------------------------------------------------------------

    private void takePhoto() {
        // Needs a live preview. Below API 29 it also needs storage permission, and when that is
        // missing it asks and returns.
        if (camState != STATE_PREVIEW) {
            toast("Камера не активна");
            return;
        }
        if (Build.VERSION.SDK_INT < 29
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        final byte[] data;
        final int w, h;
        synchronized (frameLock) {
            if (lastFrame == null) {
                toast("Кадр ещё не получен");
                return;
            }
            w = frameW;
            h = frameH;
            // The frame is cloned under the lock, so the slow conversion below runs without
            // holding frameLock.
            data = lastFrame.clone();
        }
        flashShutter();
        Context appCtx = getApplicationContext();
        // Conversion, JPEG encoding at quality 95 and the write all happen on a separate thread.
        // Only the result URI and the toast go back to the UI thread.
        new Thread(() -> {
            try {
                int[] argb = Nv21.toArgb(data, w, h);
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bmp.setPixels(argb, 0, w, 0, 0, w, h);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                bmp.recycle();
                // The file name comes from the local time in yyyyMMdd_HHmmss form, so two shots
                // taken in the same second get the same name.
                String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                        .format(new Date()) + ".jpg";
                MediaSaver.PhotoTarget t = MediaSaver.createPhotoTarget(appCtx, name);
                try {
                    t.out.write(bos.toByteArray());
                } catch (IOException e) {
                    MediaSaver.finalizePhotoTarget(appCtx, t, false);
                    throw e;
                }
                MediaSaver.finalizePhotoTarget(appCtx, t, true);
                runOnUiThread(() -> { lastPhotoUri = t.uri; toast("Снимок сохранён ✓"); });
            } catch (Throwable t) {
                Log.e(TAG, "photo save failed", t);
                runOnUiThread(() -> toast("Ошибка сохранения снимка"));
            }
        }, "photo-save").start();
    }

    private void flashShutter() {
        // Dims the shutter button over 70 ms, then restores it over 150 ms.
        btnPhoto.animate().alpha(0.25f).setDuration(70)
                .withEndAction(() -> btnPhoto.animate().alpha(1f).setDuration(150).start())
                .start();
    }

    // -------------------------------------------------------------------------
    // video
    // -------------------------------------------------------------------------

    private void toggleRecording() {
        // Stopping: the UI flips at once, while rec.stop and the clearing of recorder run on their
        // own thread, off the UI thread. The buttons stay disabled until that thread is done.
        if (recorder != null && recorder.isRecording()) {
            setRecUi(false);
            setRecUiEnabled(false);
            final VideoRecorder rec = recorder;
            new Thread(() -> {
                rec.stop();
                recorder = null;
                runOnUiThread(() -> {
                    recTimer.setVisibility(View.GONE);
                    setRecUiEnabled(true);
                });
            }, "rec-stop").start();
            return;
        }
        // Starting has the same preview and storage checks as takePhoto.
        if (camState != STATE_PREVIEW) {
            toast("Камера не активна");
            return;
        }
        if (Build.VERSION.SDK_INT < 29
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        int w, h;
        // The recorder is sized from the current even-rounded frame dimensions read under
        // frameLock.
        synchronized (frameLock) {
            w = frameW;
            h = frameH;
        }
        VideoRecorder rec = new VideoRecorder(getApplicationContext(), w, h,
                (ok, path) -> runOnUiThread(() -> {
                    if (ok) toast("Видео сохранено ✓");
                    else toast("Ошибка записи видео");
                }));
        rec.start();
        // Assigned after start(), so the frame callback only ever sees a recorder that has already
        // been started.
        recorder = rec;
        setRecUi(true);
        setRecUiEnabled(true);
    }

    /** Stops recording synchronously; used on the camera thread at teardown. */
    private void stopRecordingSync() {
        // The field is read once, so a concurrent clear cannot make this call stop on null.
        VideoRecorder rec = recorder;
        if (rec != null) {
            rec.stop();
            recorder = null;
            runOnUiThread(() -> setRecUi(false));
        }
    }

    private void setRecUi(boolean recording) {
        btnRec.setBackgroundResource(recording ? R.drawable.bg_rec_on : R.drawable.bg_rec);
        btnRec.setText(recording ? "■" : "");
        btnRec.setTextColor(0xFFFF5252);
        recTimer.setVisibility(recording ? View.VISIBLE : View.GONE);
        // The ticker's first run is 500 ms out, and recTickerOn keeps it from being posted twice.
        // Turning recording off removes any pending tick.
        if (recording && !recTickerOn) {
            recTickerOn = true;
            ui.postDelayed(recTicker, 500);
        } else if (!recording) {
            recTickerOn = false;
            ui.removeCallbacks(recTicker);
        }
    }

    private final Runnable recTicker = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while the recorder is recording. Example: 125000 ms gives
            // 125 s and shows "02:05".
            VideoRecorder rec = recorder;
            if (rec != null && rec.isRecording()) {
                long sec = rec.elapsedMs() / 1000;
                recTimer.setText(String.format(Locale.US, "● REC %02d:%02d", sec / 60, sec % 60));
                ui.postDelayed(this, 500);
            }
        }
    };

    private void setRecUiEnabled(boolean enabled) {
        btnRec.setEnabled(enabled);
        btnPhoto.setEnabled(enabled);
        btnRec.setAlpha(enabled ? 1f : 0.4f);
        btnPhoto.setAlpha(enabled ? 1f : 0.4f);
    }

    // -------------------------------------------------------------------------
    // gallery + settings
    // -------------------------------------------------------------------------

    private void openGallery() {
        // Opens the last saved photo, or else the primary external images collection. A toast
        // names the folders if no viewer can be started.
        Uri target = lastPhotoUri;
        if (target == null) {
            if (Build.VERSION.SDK_INT >= 29) {
                target = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                target = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, target);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Throwable t) {
            toast("Файлы лежат в галерее: Pictures/Endoscope и Movies/Endoscope");
        }
    }

    private void showSettings() {
        if (camera == null || supportedSizes.isEmpty()) {
            toast("Камера не подключена");
            return;
        }
        // Duplicates are merged by "WxH", keeping the first entry in camera order. The list is
        // then shown with the current size preselected, or index 0 if there is no match.
        LinkedHashMap<String, Size> uniq = new LinkedHashMap<>();
        for (Size s : supportedSizes) {
            if (s == null || s.width <= 0 || s.height <= 0) continue;
            uniq.putIfAbsent(s.width + "x" + s.height, s);
        }
        List<String> labels = new ArrayList<>();
        List<Size> values = new ArrayList<>();
        int selected = 0;
        for (Size s : uniq.values()) {
            if (currentSize != null && s.width == currentSize.width && s.height == currentSize.height) {
                selected = values.size();
            }
            labels.add(s.width + " × " + s.height);
            values.add(s);
        }
        final Size[] vals = values.toArray(new Size[0]);
        new AlertDialog.Builder(this)
                .setTitle("Разрешение камеры")
                .setSingleChoiceItems(labels.toArray(new String[0]), selected, (dlg, which) -> {
                    dlg.dismiss();
                    // The chosen size is applied on camThread by applySize.
                    applySize(vals[which]);
                })
                .setNeutralButton("О приложении", (dlg, which) -> new AlertDialog.Builder(this)
                        .setTitle("Эндоскоп")
                        .setMessage("Своё приложение для USB-эндоскопа: без рекламы, без подписок и без интернета.\n\nФото и видео сохраняются в Pictures/Endoscope и Movies/Endoscope.\n\nСделано в 2026 для личного пользования.")
                        .setPositiveButton("Ок", null)
                        .show())
                .show();
    }

    private void applySize(Size s) {
        // Does nothing without a camera or while recording, so the frame size never changes during
        // a recording.
        camHandler.post(() -> {
            if (camera == null) return;
            if (recorder != null && recorder.isRecording()) return;
            stopPreviewSafe();
            Size old = currentSize;
            // If the new size is rejected in both formats, the old size is set again and the
            // preview restarted, with a toast.
            if (!trySetSize(camera, s.width, s.height)) {
                if (old != null) trySetSize(camera, old.width, old.height);
                runOnUiThread(() -> toast("Разрешение недоступно"));
                startPreviewIfReady();
                return;
            }
            currentSize = s;
            synchronized (frameLock) {
                frameW = s.width & ~1;
                frameH = s.height & ~1;
            }
            // The size is saved so that chooseSize picks it the next time a camera is opened.
            prefs().edit().putString("size", s.width + "x" + s.height).apply();
            runOnUiThread(() -> {
                preview.setVideoSize(frameW, frameH);
                // fps resets to 0 until the restarted preview completes its first one-second
                // window.
                lastFps = 0;
                updateStatusText();
            });
            startPreviewIfReady();
        });
    }

    // -------------------------------------------------------------------------
    // misc
    // -------------------------------------------------------------------------

    private void showEmpty(boolean empty) {
        // true shows the empty-state panel over the preview; false hides it.
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
