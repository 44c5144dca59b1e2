/*
 * Covers the scanQRCode command from end to end. With the camera feature reported, the phone
 * screen adds scanQRCode to its user agent capabilities and starts the ZBar scanner. The tests
 * feed camera frames to the scanner and return its result to the screen, which reports it to the
 * page through app.qrcode. Without the feature nothing is started.
 */
package com.ea.bf3bl.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.ea.bf3bl.R;
import com.ea.bf3bl.Screens;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    private MainActivity screen;
    private Intent scan;
    private ZBarScannerActivity scanner;

    private void openScanner() throws Exception {
        // The camera feature has to be set before the screen starts, because the screen builds its
        // capability list at start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        screen = Screens.start(MainActivity.class, null);
        Screens.send(screen, "scanQRCode", "{}");
        scan = Screens.next(screen);
        assertArrayEquals(new int[] {64}, scan.getIntArrayExtra("SCAN_MODES"));
        scanner = Screens.start(ZBarScannerActivity.class, scan);
    }

    /** Shows the camera a frame, a QR code of the text or a blank one. */
    private void frame(String text) throws Exception {
        // The scanner's camera field is private, so reflection reads it to get the preview size
        // and to deliver frames.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is a full luma plane followed by half as many chroma bytes, which makes
        // 3/2 bytes per pixel; for example, 640x480 needs 460,800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 255 is white, so a frame left filled this way is blank and holds no code.
        java.util.Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    // Only the luma plane is drawn: dark modules become 0 and the rest stay 255,
                    // while the chroma bytes stay 255.
                    nv21[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private String answer() {
        // Passes the scanner's result code and data to the screen as if the scanner had returned,
        // then reads the javascript call the screen loaded.
        shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return Screens.last(screen, R.id.BattlelogWebView);
    }

    @Test
    public void scannedCodeReachesTheWebApp() throws Exception {
        openScanner();
        assertTrue(webViewAgent().contains("Capabilities: scanQRCode;"));
        frame(null);
        // A blank frame decodes to nothing, so the scanner stays open.
        assertFalse(scanner.isFinishing());
        frame("server \"7\"");
        assertTrue(scanner.isFinishing());
        // The scanned text is quoted as a JavaScript string, so its quotes come back escaped.
        assertEquals("javascript:app.qrcode(\"server \\\"7\\\"\");", answer());
    }

    @Test
    public void backCancelsTheScan() throws Exception {
        openScanner();
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        // A cancelled scan calls app.qrcode with no argument.
        assertEquals("javascript:app.qrcode();", answer());
    }

    @Test
    public void withoutCameraNothingScans() throws Exception {
        screen = Screens.start(MainActivity.class, null);
        // Without the camera feature the capability is left out, and the command starts no
        // activity.
        assertFalse(webViewAgent().contains("scanQRCode"));
        Screens.send(screen, "scanQRCode", "{}");
        assertNull(Screens.next(screen));
    }

    private String webViewAgent() {
        return ((android.webkit.WebView) screen.findViewById(R.id.BattlelogWebView)).getSettings().getUserAgentString();
    }
}
