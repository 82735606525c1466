/*
 * Tests the web view manager that ToolboxPackage provides, using the WebView and WebChromeClient
 * that createView sets up. Page requests go in through the chrome client, and the host activity's
 * results come back through ToolboxPackage's static onActivityResult and
 * onRequestPermissionsResult. Both static handlers dispatch by request code, and the tests check
 * that a result reaches only the request it belongs to. Callbacks record what the page is given in
 * received.
 */
package com.dorvitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.dorvitra.modules.webview.components.MAWebViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAWebViewManagerTest {
    private final Host host = new Host();
    /**
     * The package's first view manager is expected to be MAWebViewManager.
     */
    private final MAWebViewManager manager = (MAWebViewManager) new ToolboxPackage().createViewManagers(host.context).get(0);
    /**
     * The view gets a ThemedReactContext over the host context and activity, so it can start
     * activities and request permissions from that activity.
     */
    private final WebView view = manager.createView(new ThemedReactContext(host.context, host.activity));
    /**
     * createView installs this chrome client, and the tests call it as a page would.
     */
    private final WebChromeClient page = shadowOf(view).getWebChromeClient();
    private final List<Object> received = new ArrayList<>();

    @Test
    public void theViewLoadsTheUrlItIsGiven() {
        manager.setUrl(view, "https://example.test/map");
        assertEquals("https://example.test/map", shadowOf(view).getLastLoadedUrl());
        // JavaScript is enabled on the view's settings.
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void aPageFileChooserGetsTheChosenUriAndNoneOnCancel() {
        // createIntent supplies the GET_CONTENT intent that the manager starts for result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        Uri photo = Uri.parse("content://media/photo/1");
        // received::add stands in for the page's ValueCallback, and it receives the chosen Uri
        // array.
        page.onShowFileChooser(view, received::add, params);
        ShadowActivity.IntentForResult chooser = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // Forwarding the chooser's own request code with RESULT_OK and a data URI gives the page a
        // one-element array.
        ToolboxPackage.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, (Uri[]) received.get(0));

        page.onShowFileChooser(view, received::add, params);
        // The earlier request code is reused, so the chooser code is the same each time; a cancel
        // answers the second chooser with null.
        ToolboxPackage.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertEquals(null, received.get(1));
    }

    @Test
    public void aGeolocationPromptWaitsForItsOwnPermissionResult() {
        // With no permission, the prompt asks the activity for fine location.
        page.onGeolocationPermissionsShowPrompt("https://example.test", (origin, allow, retain) -> received.add(origin + " " + allow));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The prompt's request code differs from the tracker's 1009.
        assertNotEquals(1009, request.requestCode);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        ToolboxPackage.onRequestPermissionsResult(1009, request.requestedPermissions, granted);
        // A result for 1009 leaves the prompt unanswered.
        assertTrue(received.isEmpty());
        ToolboxPackage.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Its own code answers the prompt with the origin allowed.
        assertEquals(List.of("https://example.test true"), received);

        host.grantLocation();
        page.onGeolocationPermissionsShowPrompt("https://other.test", (origin, allow, retain) -> received.add(origin + " " + allow));
        // With the permission already granted, the prompt is answered at once.
        assertEquals("https://other.test true", received.get(1));
    }
}
