package developer.vega.torch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

public class Torchlight extends AppCompatActivity {

    private Camera camera;
    private Boolean isTorchOn;
    private Boolean hasTorch;
    private ImageButton mButtonOnOff;
    private MediaPlayer mp;
    private CameraManager camManager;
    private Camera.Parameters params;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torchlight);

        mButtonOnOff = findViewById(R.id.myonoffbtn);
        // isTorchOn is a boxed Boolean that is unboxed in the click listener and lifecycle checks,
        // so it must be set here before any of them run.
        isTorchOn = false;

        hasTorch = getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        if (hasTorch == false) { //this part will check if torch is supported in device
            //is not available, show error and exit application
            AlertDialog alertDialog = new AlertDialog.Builder(Torchlight.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Your device doesn't support flash light");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            // finish alone would leave the process running, so exit ends it too.
                            System.exit(0);
                        }
                    });
            alertDialog.show();
        } else { //torch is available
            //to get access of torch and work with hardware
            //checking device version first because the api below 23 and from 23 on is different
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                camera = Camera.open();
                params = camera.getParameters();
            }
            //camera access for devices from 23 (marshmallow) on
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                //getting cameraservice
                camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                //we have got cameramanager
            }
            // turnTorchOn and turnTorchOff catch their own exceptions, so the flag below follows
            // the button rather than the hardware.
            mButtonOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        playSound(); //clicking sound
                        if (isTorchOn) {
                            turnTorchOff();
                            isTorchOn = false;
                        } else {
                            turnTorchOn();
                            isTorchOn = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void turnTorchOn() {
        //different for marshmallow and lower devices
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                //if device is marshmallow or beyond
                camManager.setTorchMode(camManager.getCameraIdList()[0], true);
                mButtonOnOff.setImageResource(R.drawable.final2on);
            }
            else{
                //turning on the light for devices lower than marshmallow
                mButtonOnOff.setImageResource(R.drawable.final2on);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                // With the legacy API, the flash in torch mode lights only while the preview is
                // running.
                camera.startPreview();
                isTorchOn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //for turning off flashlight, different methods for lower and higher devices
    private void turnTorchOff() {
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                camManager.setTorchMode(camManager.getCameraIdList()[0], false);
                mButtonOnOff.setImageResource(R.drawable.finaloff);
            }
            else{
                mButtonOnOff.setImageResource(R.drawable.finaloff);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); // offing light
                camera.setParameters(params);
                camera.stopPreview();
                isTorchOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //click sound
    private void playSound() {
        // A new player is made on each click and released when it finishes, so players do not pile
        // up.
        mp = MediaPlayer.create(Torchlight.this, R.raw.click);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mp.start();
    }

    //to control what will happen on app pause, e.g. when some other app is opened
    @Override
    protected void onPause() {
        super.onPause();
        // The light is turned off and the camera is released on pause, while the camera is in use
        // it is not available to other apps.
        if (isTorchOn) {
            turnTorchOff();
        }
        if (camera!=null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isTorchOn) {
            turnTorchOff();
            if (camera!=null) {
                camera.release();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below 23 the camera was released in onPause, so it is opened again and fresh parameters
        // are fetched; the torch is turned back on if isTorchOn is still set
        if (hasTorch && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && camera == null) {
            camera = Camera.open();
            params = camera.getParameters();
        }
        if(isTorchOn){
            turnTorchOn();
        }
    }
}
