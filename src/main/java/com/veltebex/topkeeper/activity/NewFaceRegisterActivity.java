/*
 * Captures a face photo with Fotoapparat and returns it in two ways. Pressing capture picks a
 * timestamped file name, saves the photo to the app's external pictures folder and decodes a
 * quarter-size bitmap, which is rotated by its reported rotation. returnCapturedFace sends the
 * compressed image's path and Base64 to a waiting Flutter result, if one was set through the
 * static setFlutterResult. It then returns the saved path and the aspect ratio to the calling
 * activity. fotoapparat is built in onCreate, started in onStart and stopped in onStop.
 */
package com.veltebex.topkeeper.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.ImageUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.RectView;

import io.flutter.plugin.common.MethodChannel;
import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static io.fotoapparat.result.transformer.ResolutionTransformersKt.scaled;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;

@SuppressLint("MissingPermission")
public class NewFaceRegisterActivity extends BaseActivity  {
    RectView faceFrame;
    ImageView captureButton;
    ImageView switchCameraButton;

    private CameraView cameraView;

    private Fotoapparat fotoapparat;
    /**
     * Read from the "isFront" extra, defaulting to true, and flipped on each switch so it tracks
     * the lens in use.
     */
    boolean isFront = true;
    /**
     * Set on every capture; it names both the saved file and the face_path returned to the caller.
     */
    private String photoName = "";
    private CameraConfiguration cameraConfig = CameraConfiguration.builder().build();

    /**
     * Static so that Flutter code can set it before this screen opens. It is cleared after one
     * success, so a later capture cannot answer the same call again.
     */
    public static MethodChannel.Result flutterResult;
    public static void setFlutterResult(MethodChannel.Result result) {
        flutterResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_face_register);
        ButterKnife.bind(this);
        initViews();
        initCamera();
        setListeners();
    }

    private void setListeners() {
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example picture_<currentTimeMillis>.jpg, so each capture gets its own file.
                photoName = String.format("picture_%s.jpg", String.valueOf(System.currentTimeMillis()));
                takePicture();

            }

        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads isFront before flipping it: a front lens switches to back, and back
                // switches to front.
                fotoapparat.switchTo(isFront ? LensPositionSelectorsKt.back() : front(), cameraConfig);

                if (isFront) {
                    isFront = false;
                } else {
                    isFront = true;
                }

            }
        });
    }

    private void initViews() {
        // Read before initCamera so that the builder's lensPosition uses the requested lens.
        isFront = getIntent().getBooleanExtra("isFront", true);
        faceFrame = findViewById(R.id.face_frame);
        captureButton = findViewById(R.id.iv_capture);
        switchCameraButton = findViewById(R.id.iv_switch_camera);
        cameraView = findViewById(R.id.camera_view);

    }

    private void initCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        fotoapparat = Fotoapparat
                .with(this)
                .into(cameraView)
                .lensPosition(isFront ? front() : LensPositionSelectorsKt.back())
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        ToastUtils.showGlobalToast(e.toString());
                    }
                })
                .build();
    }


    private void takePicture() {
        PhotoResult photoResult = fotoapparat.takePicture();
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath(), photoName);
        // The photo is saved to file, while the quarter-scale bitmap below feeds the callbacks.
        photoResult.saveToFile(file);
        photoResult
                .toBitmap(scaled(0.25f)) // scale the bitmap down to 25%
                .whenDone(new WhenDoneListener<BitmapPhoto>() {
                    @Override
                    public void whenDone(BitmapPhoto photo) {
                        if (photo == null) {
                            LogUtils.logError("Couldn't capture photo.");
                        } else {
                            // Rotates by rotationDegrees negated; for example, a reported 90
                            // becomes -90.
                            Bitmap bitmapForDisplay = rotateBitmap(photo.bitmap, photo.rotationDegrees * -1);
                            returnCapturedFace(bitmapForDisplay);
                        }
                    }
                });
    }

    /**
     * Rotates about the centre with filtering, and createBitmap sizes the output to the rotated
     * bounds, so 90 degrees swaps width and height. Returns null if memory runs out, because that
     * error is caught.
     */
    Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
        Bitmap newBitmap = null;
        try {
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError outOfMemoryError) {
        }
        return newBitmap;
    }

    private void returnCapturedFace(Bitmap bitmap) {

        LogUtils.logDebug("bitmap width : " + bitmap.getWidth());
        LogUtils.logDebug("bitmap height : " + bitmap.getHeight());

        // Long side over short side, so the ratio is at least 1; for example, 480x640 gives
        // 640/480 ≈ 1.333.
        double ratio = 0.00;
        if (bitmap.getHeight() > bitmap.getWidth()) {
            ratio = bitmap.getHeight() * 1.00 / bitmap.getWidth();
        } else {

            ratio = bitmap.getWidth() * 1.00 / bitmap.getHeight();
        }

        LogUtils.logDebug("ratio : " + ratio);

        // When Flutter is waiting, the compressed file's path is sent under two keys together with
        // its Base64, once ImageUtils finishes compressing.
        if (flutterResult != null) {
            final Map<String, String> params = new HashMap<>();
            ImageUtils.compressBitmap(bitmap, new ImageUtils.CompressCallback() {
                @Override
                public void onSuccess(String filePath) {
                    params.put("family_member_face", filePath);
                    params.put("face_register", filePath);

                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    String base64 = ImageUtils.bitmapToBase64(bitmap);
                    params.put("base64", base64);
                    flutterResult.success(params);
                    flutterResult = null;
                }
            });
        }
        // The activity result is set and the screen finished whether or not Flutter was waiting.
        // face_path is the file saved in takePicture, not the compressed one.
        Intent intent = new Intent();
        intent.putExtra("face_path", getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + photoName);
        intent.putExtra("face_ratio", ratio);
        setResult(RESULT_OK, intent);
        finish();
    }




    @Override
    protected void onStart() {
        super.onStart();
        fotoapparat.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fotoapparat.stop();
    }


}
