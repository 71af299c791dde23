/*
 * Tests the Torchlight activity under Robolectric. A shared setup fakes a device with flash,
 * camera "0" and media info for the click sound. Each test then builds the activity, clicks the
 * on/off button and checks the result. On API 23 and up it reads the torch mode of camera "0" from
 * the shadow CameraManager. Below API 23 it reads the old Camera's flash mode and preview state
 * instead. The button image is checked through its drawable's resource id.
 */
package developer.vega.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.TextView;
import java.security.Permission;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

// Each test starts Torchlight under Robolectric as the app starts it.
@RunWith(RobolectricTestRunner.class)
public class TorchlightTest {

    /**
     * Set by the create listener, so it holds the most recently created MediaPlayer; the first
     * test takes that to be the click sound.
     */
    private MediaPlayer clickPlayer;

    // What the device itself gives: a flash, one camera, and media info for the click sound.
    @Before
    public void setUpDevice() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Registers camera id "0", the id torchOn reads the torch mode of.
        shadowOf(context.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Any data source gets a 50 ms clip with no preparation delay, so the click sound can be
        // prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clickPlayer = player);
    }

    @Test
    public void startsOffAndClickSwitchesTheTorchThroughCameraManager() {
        Torchlight activity = Robolectric.buildActivity(Torchlight.class).setup().get();
        ImageButton button = activity.findViewById(R.id.myonoffbtn);
        assertEquals(R.drawable.finaloff, imageOf(activity));

        button.performClick();
        // The click must start the sound as well as switch the torch.
        assertTrue(clickPlayer.isPlaying());
        assertTrue(torchOn());
        assertEquals(R.drawable.final2on, imageOf(activity));

        button.performClick();
        assertFalse(torchOn());
        assertEquals(R.drawable.finaloff, imageOf(activity));
    }

    @Test
    public void clickSwitchesTheFlashThroughTheOldCameraBelowApi23() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test, so the value set here is put back in the
        // finally block even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            ActivityController<Torchlight> controller = Robolectric.buildActivity(Torchlight.class).setup();
            Torchlight activity = controller.get();
            ImageButton button = activity.findViewById(R.id.myonoffbtn);
            // The private Camera is read by reflection so its flash mode and preview state can be
            // checked through its shadow.
            Camera camera = ReflectionHelpers.getField(activity, "camera");

            button.performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isPreviewing());
            assertEquals(R.drawable.final2on, imageOf(activity));

            button.performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
            assertFalse(shadowOf(camera).isPreviewing());
            assertEquals(R.drawable.finaloff, imageOf(activity));

            // The camera released on leaving is opened again on return.
            controller.pause().resume();
            button.performClick();
            // The field is read again, because the reference taken before the pause points to the
            // camera that was released.
            camera = ReflectionHelpers.getField(activity, "camera");
            assertFalse(shadowOf(camera).isReleased());
            assertTrue(shadowOf(camera).isPreviewing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void withoutFlashTheErrorDialogExitsTheApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        Torchlight activity = Robolectric.buildActivity(Torchlight.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A support AlertDialog puts its title in a view with an appcompat id, not a platform id.
        assertEquals("Error", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("Your device doesn't support flash light",
                ((TextView) dialog.findViewById(android.R.id.message)).getText());

        // System.exit would end the test JVM, so exits are turned into exceptions while the dialog runs.
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that installing and removing this manager, and other permission
            // checks, are all allowed; only exits are refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs any work the click posted to the main looper, so an exit started from there
            // happens inside the try.
            shadowOf(Looper.getMainLooper()).idle();
            fail("OK did not exit");
        } catch (SecurityException exit) {
            // The OK button is expected to exit with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removing the manager lets later code exit normally.
            System.setSecurityManager(null);
        }
        // The activity must also have been told to finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTurnsTheTorchOffAndReturningTurnsItOnAgain() {
        ActivityController<Torchlight> controller = Robolectric.buildActivity(Torchlight.class).setup();
        controller.get().findViewById(R.id.myonoffbtn).performClick();
        assertTrue(torchOn());

        controller.pause();
        assertFalse(torchOn());

        controller.resume();
        assertTrue(torchOn());
        // On the CameraManager path, resuming must not open the old Camera.
        assertNull("the old Camera API is left free", ReflectionHelpers.getField(controller.get(), "camera"));

        // The controller needs pause before stop, and stopping leaves the torch off.
        controller.pause().stop();
        assertFalse(torchOn());
    }

    /**
     * Reports the mode last set for camera "0" through CameraManager.setTorchMode.
     */
    private boolean torchOn() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private static int imageOf(Torchlight activity) {
        ImageButton button = activity.findViewById(R.id.myonoffbtn);
        // Returns the resource id the drawable was loaded from, so it can be compared with the
        // R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
