/*
 * Lets the signed-in user register or remove one face picture. On start it reads the stored face
 * path from the user record found by the saved username. If one exists, it previews it and keeps
 * the upload button disabled. Tapping an empty slot opens NewFaceRegisterActivity, whose result is
 * downscaled, compressed and placed in the slot, which enables upload. Upload decodes slot images
 * on a background task, sends each as Base64 in turn, and on success saves the server's image path
 * to the user record. The hasRegisteredFace flag decides whether deleting a slot calls the server
 * or just clears the unsent picture.
 */
package com.veltebex.topkeeper.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.adapter.FaceAdapter;
import com.veltebex.topkeeper.bean.FaceBean;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.callback.HttpCallback;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.utils.AppUtils;
import com.veltebex.topkeeper.utils.DialogUtils;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.ImageUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceRegEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Number of slots built by createFaceItems; with 1, the only slot is position 0, which
     * showFacePreview always fills.
     */
    private int maxFaces = 1;

    TitleBar titleBar;
    Button uploadButton;
    RecyclerView faceList;
    private FaceAdapter adapter;
    private TextView tipView;
    private Dialog uploadingDialog;
    private Dialog deletingDialog;
    /**
     * Set when a face is stored locally or confirmed by the server. It chooses between server
     * deletion and dropping an unsent picture, and gates removal of the local record after a
     * delete.
     */
    private boolean hasRegisteredFace = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_reg_edit);
        // Views must be bound before setupViews attaches listeners and the adapter to them.
        bindViews();
        setupViews();
    }

    private void bindViews() {
        titleBar = findViewById(R.id.title_bar);
        uploadButton = findViewById(R.id.btn_upload_face);
        faceList = findViewById(R.id.rv_face);
        tipView = findViewById(R.id.tv_tip);
    }

    private void setupViews() {
        titleBar.setLeftLayoutClickListener(this);
        uploadButton.setOnClickListener(this);

        adapter = new FaceAdapter();
        // Slots are created before loadFace runs, because the preview writes into slot 0 of this
        // list.
        final List<FaceBean> items = createFaceItems();
        adapter.replaceFaces(items);
        faceList.setLayoutManager(new LinearLayoutManager(this));
        faceList.setAdapter(adapter);
        adapter.setListener(new FaceAdapter.OnFaceActionListener() {
            @Override
            public void onFaceClick(int position) {
                FaceBean bean = adapter.getFaces().get(position);
                // Only an empty slot starts registration; tapping a filled slot does nothing.
                if (bean.imagePath == null) {
                    openRegisterFace(position);
                }
            }

            @Override
            public void onFaceDelete(final int position) {
                // A stored face needs confirmed server deletion; an unsent picture is just
                // dropped, upload is disabled again and the slot goes back to a square ratio.
                if (hasRegisteredFace) {
                    confirmDeleteFace(position);
                } else {
                    adapter.setFaceImagePath(null, position);
                    disableUploadButton();
                    adapter.setAspectRatio(1);
                }
            }

            @Override
            public void onTipClick() {
                openHelp();
            }
        });

        setupTipText();

        loadFace();
    }

    private void setupTipText() {
        tipView.setText(R.string.click_to_see_help);
        Spannable spannableString = new SpannableString(tipView.getText());
        // Colours the characters at indices 4 and 5 of the localized tip (end index exclusive), so
        // the text resource must be at least 6 characters long.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#38B0DE")), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(spannableString);

        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp();
            }
        });
    }

    private void loadFace() {
        String faceImagePath = getSavedFacePath();
        // With no username or no stored face, the slot stays empty and upload stays disabled until
        // a new picture arrives through onActivityResult.
        if (TextUtils.isEmpty(faceImagePath)) {
            disableUploadButton();
            hasRegisteredFace = false;
        } else {
            hasRegisteredFace = true;
            showFacePreview(faceImagePath);

            //默认注册人脸后就不能再次注册
            if (hasRegisteredFace) {
                disableUploadButton();
            }
        }
    }

    private void confirmDeleteFace(final int position) {
        // Confirmation is offered only when the slot holds an image; otherwise the delete tap is
        // ignored.
        if (adapter.getFaces().get(position).imagePath != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
            builder.setMessage(R.string.whether_to_delete_the_registered_face);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteFace(position);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    private void deleteFace(final int position) {
        showDeletingDialog();
        deleteFaceOnServer(position);
    }

    private void deleteFaceOnServer(final int position) {
        // The slot position is sent as the item to delete. The client id here comes from
        // preferences, while uploadFace takes it from AppUtils.getClientId.
        HttpUtils.deleteItem(PreferenceUtils.getStringPreference("client_id"), position, new HttpCallback() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);
                hideDeletingDialog();
            }

            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                try {
                    hideDeletingDialog();
                    JSONObject responseObj = new JSONObject(response);
                    AlertDialog.Builder builder = new AlertDialog.Builder(FaceRegEditActivity.this,R.style.AlertDialogCustom);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The local user record is cleared only after a successful delete,
                            // which reset the flag; on failure the flag stays true and the button
                            // only dismisses.
                            if (!hasRegisteredFace) removeLocalFace(position);
                            dialogInterface.dismiss();
                        }
                    });
                    // A ret of 0 means success: the slot is emptied and squared at once, before
                    // the user taps the dialog.
                    if (responseObj.optInt("ret") == 0) {
                        builder.setMessage(R.string.delete_successful);
                        hasRegisteredFace = false;
                        adapter.setAspectRatio(1);
                        adapter.setFaceImagePath(null, position);
                    } else {
                        builder.setMessage(R.string.delete_failed);
                        hasRegisteredFace = true;
                    }
                    builder.show();
                } catch (JSONException e) {
                    // Unparseable JSON is only logged; the loading dialog was already hidden, so
                    // the screen is not left blocked.
                    e.printStackTrace();
                }
            }
        });
    }

    private void showDeletingDialog() {
        deletingDialog = DialogUtils.createLoadingDialog(this, getResources().getString(R.string.deleting));
        // Not cancelable, so it stays up until one of the delete callbacks hides it.
        deletingDialog.setCancelable(false);
        deletingDialog.show();
    }

    private void hideDeletingDialog() {
        // Skips dismissing when no dialog was created or it is already closed.
        if (deletingDialog != null && deletingDialog.isShowing()) {
            deletingDialog.dismiss();
        }
    }

    private void removeLocalFace(int position) {
        String username = PreferenceUtils.getStringPreference("username");
        if (!TextUtils.isEmpty(username)) {
            UserDao userDao = new UserDao(this);
            UserBean userBean = userDao.findUserByName(username);
            userBean.setFace(null);
            userDao.saveUser(userBean);
            // The adapter slot is emptied too, so the screen matches the saved record.
            adapter.setFaceImagePath(null, position);
        }
    }

    private String getSavedFacePath() {
        String username = PreferenceUtils.getStringPreference("username");
        // An empty string stands for no signed-in user, which loadFace treats as no face.
        if (TextUtils.isEmpty(username)) {
            return "";
        } else {
            UserDao userDao = new UserDao(this);
            UserBean userBean = userDao.findUserByName(username);
            return userBean.getFace();
        }
    }

    private void showFacePreview(final String path) {
        Glide.with(this).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                // The ratio is longer side over shorter side, so it is at least 1: a 400x600
                // picture gives 600/400 = 1.5, and so does 600x400.
                double aspectRatio = resource.getHeight() > resource.getWidth()
                        ? resource.getHeight() * 1.0 / resource.getWidth() : resource.getWidth() * 1.0 / resource.getHeight();
                adapter.setAspectRatio(aspectRatio);
                // The loaded path always goes into slot 0.
                adapter.setFaceImagePath(path, 0);
            }
        });
    }

    private void openRegisterFace(int index) {
        Intent intent = new Intent(this, NewFaceRegisterActivity.class);
        intent.putExtra("face_index", index);
        // The slot index doubles as the request code, so onActivityResult knows which slot to
        // fill.
        startActivityForResult(intent, index);
    }

    private List<FaceBean> createFaceItems() {
        List<FaceBean> items = new ArrayList<>();
        // Slots without an image path count as empty: clicks register into them, and upload skips
        // them.
        for (int i = 0; i < maxFaces; i++) {
            FaceBean bean = new FaceBean();
            bean.placeHolder = R.drawable.ic_face_reg_add;
            items.add(bean);
        }
        return items;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.btn_upload_face:
                // The dialog is shown before the background task starts. It is hidden by the empty
                // check or by the upload callbacks.
                showUploadingDialog();
                uploadFaces();
                break;
        }
    }

    private void showUploadingDialog() {
        uploadingDialog = DialogUtils.createLoadingDialog(this, getResources().getString(R.string.uploading));
        uploadingDialog.setCancelable(false);
        uploadingDialog.show();
    }

    @SuppressLint("StaticFieldLeak")
    private void uploadFaces() {
        // File decoding runs in doInBackground, off the main thread; uploads start from
        // onPostExecute, back on it.
        new AsyncTask<Void, Void, List<Bitmap>>() {
            @Override
            protected List<Bitmap> doInBackground(Void... voids) {
                return loadBitmaps(voids);
            }

            @Override
            protected void onPostExecute(List<Bitmap> bitmaps) {
                onBitmapsLoaded(bitmaps);
            }

            protected List<Bitmap> loadBitmaps(Void... voids) {
                List<Bitmap> bitmaps = new ArrayList<>();
                List<FaceBean> beans = adapter.getFaces();
                for (int i = 0; i < beans.size(); i++) {
                    String imagePath = beans.get(i).imagePath;
                    // Only filled slots are decoded. A file that fails to decode adds null, which
                    // makes uploadFace stop.
                    if (imagePath != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                        bitmaps.add(bitmap);
                    }
                }
                return bitmaps;
            }

            protected void onBitmapsLoaded(List<Bitmap> bitmaps) {
                // With nothing to send, the method only closes the dialog.
                if (bitmaps.isEmpty()) {
                    hideUploadingDialog();
                    return;
                }
                uploadAll(bitmaps);
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results leave the slot unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra("face_path");
            if (!TextUtils.isEmpty(path)) {
                final File file = ImageUtils.createFile(path);
                if (file != null) {
                    try {
                        // If resizing fails, the error is only logged, and the original file is
                        // still compressed.
                        resizeAndSave(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The ratio comes from NewFaceRegisterActivity and defaults to 1 (square) when
                    // missing.
                    double aspectRatio = data.getDoubleExtra("face_ratio", 1);
                    adapter.setAspectRatio(aspectRatio);
                    ImageUtils.compressFile(file.getPath(), new ImageUtils.CompressCallback() {
                        @Override
                        public void onSuccess(String path) {
                            // The compressed file's path fills the slot given by requestCode, and
                            // upload becomes possible.
                            adapter.setFaceImagePath(path, requestCode);
                            uploadButton.setEnabled(true);
                        }
                    });
                }
            }
        }
    }

    private void resizeAndSave(File file) throws IOException {

        Bitmap temp = BitmapFactory.decodeFile(file.getAbsolutePath());
        int width = temp.getWidth();
        int height = temp.getHeight();

        // Scales so the shorter side becomes 500 pixels. For 1000x2000, ratio = 1000/500 = 2.0, so
        // a scale of 0.5 gives 500x1000; a 250-pixel short side is scaled up by 2.
        int shorterSide = height > width ? width : height;
        int dimension = 500;

        float ratio = (float) (1.0 * shorterSide / dimension);

        Matrix matrix = new Matrix();
        matrix.postScale(1.0F / ratio, 1.0F / ratio);

        temp = Bitmap.createBitmap(temp, 0, 0, width, height, matrix, true);

        // The file is replaced in place as JPEG at quality 60; if delete or create fails, the file
        // is left as it was.
        if (file.delete() && file.createNewFile()) {
            OutputStream out = new FileOutputStream(file);
            temp.compress(Bitmap.CompressFormat.JPEG, 60, out);
            out.flush();
            out.close();
        }
    }

    private void openHelp() {
        Intent intent = new Intent(this, FaceRegHelpActivity.class);
        startActivity(intent);
    }

    private void uploadAll(List<Bitmap> bitmaps) {
        // Uploads start at index 0 and run one at a time, each started from the previous response.
        uploadFace(bitmaps, 0);
    }

    private void uploadFace(final List<Bitmap> bitmaps, final int index) {
        LogUtils.logInfo("正在上传第 " + (index + 1) + "张照片");
        // Ends the chain once every bitmap has been sent; the log line above still runs for this
        // past-the-end index.
        if (index == bitmaps.size()) return;
        Bitmap bitmap = bitmaps.get(index);
        // A null bitmap ends the chain with the dialog closed and no request sent.
        if (bitmap == null) {
            hideUploadingDialog();
        } else {
            String bitmapStr = ImageUtils.bitmapToBase64(bitmaps.get(index));
            String name = PreferenceUtils.getStringPreference("username");
            HttpUtils.uploadImage(AppUtils.getClientId(this), name, bitmapStr,
                    new HttpCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            super.onError(call, e);
                            LogUtils.logError("人脸上传失败 " + e.getMessage());
                            hideUploadingDialog();
                        }

                        @Override
                        public void onResponse(String response) {
                            super.onResponse(response);
                            LogUtils.logInfo("第 " + (index + 1) + "张照片上传结果：" + response);
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                // The dialog closes after every parsed response, even while later
                                // bitmaps are still waiting.
                                hideUploadingDialog();

                                // The next upload starts before this result is checked, so a
                                // rejected picture does not stop the rest.
                                uploadFace(bitmaps, index + 1);

                                if (responseObj.optInt("ret") == 0) {
                                    // The toast number is 1-based: index 0 shows as picture 1.
                                    ToastUtils.showGlobalToast(String.format(getResources().getString(R.string.upload_success), index + 1));
                                    showSuccessDialog();
                                    // The server's image path replaces the local one in the
                                    // preview and in the user record, and marks the face as
                                    // registered for later deletes.
                                    String path = responseObj.optString("image_path");
                                    showFacePreview(path);
                                    saveFacePath(path);
                                    hasRegisteredFace = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hideUploadingDialog();
                            }
                        }
                    });
        }
    }

    private void saveFacePath(String path) {
        String username = PreferenceUtils.getStringPreference("username");
        if (!TextUtils.isEmpty(username)) {
            UserDao userDao = new UserDao(this);
            UserBean userBean = userDao.findUserByName(username);
            userBean.setFace(path);
            userDao.saveUser(userBean);
        }
    }

    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog);
        builder.setMessage(R.string.registration_successful);
        builder.setPositiveButton(R.string.finished, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // Not cancelable, so after success the screen is left through the finish button.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Deletes every file directly inside the pictures directory given by ImageUtils.
        clearCacheFiles();
        hasRegisteredFace = false;
        super.onDestroy();
    }

    private void clearCacheFiles() {
        File parent = ImageUtils.getPicturesDir();
        String[] children = parent.list();
        for (String child : children) {
            new File(parent.getPath(), child).delete();
        }
    }

    private void hideUploadingDialog() {
        if (uploadingDialog != null & uploadingDialog.isShowing()) {
            uploadingDialog.dismiss();
        }
    }

    private void disableUploadButton() {
        uploadButton.setEnabled(false);
    }
}
