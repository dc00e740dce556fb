/*
 * Covers open records, record files on external storage, face registration and the update check
 * under Robolectric against the app server. Background work is awaited with TestUtil.waitFor and
 * waitForToast. RecyclerViews get an explicit layout pass so their rows exist as children, and
 * dialogs are driven through the latest dialog Robolectric saw. The face test briefly points the
 * app at a local HttpServer that answers with an HTML page, then restores the saved
 * switchServerUrl. The update test runs UpdateService twice: first at the app's own version code,
 * then at the server's, 30.
 */
package com.veltebex.topkeeper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.adapter.FaceAdapter;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.database.RecordDao;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.record.RecordManager;
import com.veltebex.topkeeper.service.UpdateService;
import com.veltebex.topkeeper.utils.ContextHolder;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Open records, record files, face registration and the app update, against the app server. */
@RunWith(RobolectricTestRunner.class)
public class RecordFaceUpdateTest {
    private static final String USER = "13800000001";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Measures and lays the view out at exactly 480x800. Without a pass, a RecyclerView has no
     * child rows for getChildAt to return.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void doorOpenIsUploadedAndListedInOpenRecords() throws Exception {
        TestUtil.login(USER, "abc123");
        AccessDevBean door = new AccessDevBean();
        door.setDevSn("TK0000001");
        door.setDevMac("AA:BB:CC:DD:EE:01");
        door.setDevName("1栋单元门");
        // Creates a record for the door and saves it with upload; the wait below treats a null
        // pending list as the upload being done.
        RecordManager.createRecord(door);
        RecordManager.saveAndUpload(true);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new RecordDao(app).getPendingRecords() == null;
            }
        });

        Act_OpenRecord screen = Robolectric.setupActivity(Act_OpenRecord.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyList);
        layout(list);
        View row = list.getChildAt(0);
        assertEquals("1栋单元门", text(row, R.id.tv_dev_name));
        // The time is expected as a four-digit year, two-digit month, day, hour, minute and
        // second.
        assertTrue(text(row, R.id.tv_event_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(app.getString(R.string.open_succeed), text(row, R.id.tv_op_ret));
    }

    @Test
    public void recordFilesAreSearchedAndShared() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "VelteBexOpenRecordData");
        folder.mkdirs();
        // Two empty files whose names start with the device serials the searches below look for.
        new FileOutputStream(new File(folder, "TK0000001_20240101.csv")).close();
        new FileOutputStream(new File(folder, "TK0000002_20240101.csv")).close();
        final RecordManageActivity screen = Robolectric.setupActivity(RecordManageActivity.class);
        final ListView list = (ListView) screen.findViewById(R.id.lv_record_manage);
        // The screen lists the folder in the background; two rows means both files were found.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });

        search(screen, "TK0000002");
        // a layout pass while the search runs
        while (list.getAdapter().getCount() == 2) shadowOf(Looper.getMainLooper()).runOneTask();
        list.layout(0, 0, 480, 800);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // A null view is passed; item 0 is the only remaining match.
        list.performItemClick(null, 0, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent carries the matching file as its stream.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("TK0000002_20240101.csv"));

        // No file matches TK0000009, so the search ends in the not_found toast.
        search(screen, "TK0000009");
        TestUtil.waitForToast(app.getString(R.string.not_found));

        // A folder that can't be listed (here a file in its place): the search finds nothing.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        // Opening an output stream on the folder's path creates an empty file where the folder
        // was.
        new FileOutputStream(folder).close();
        // Cleared so the wait below can't match the not_found toast from the previous search.
        ShadowToast.reset();
        search(screen, "TK0000002");
        TestUtil.waitForToast(app.getString(R.string.not_found));
    }

    @Test
    public void faceIsCapturedUploadedAndDeleted() throws Exception {
        TestUtil.login(USER, "abc123");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Mounted external storage and a granted camera let the capture screen run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final FaceRegEditActivity edit = Robolectric.setupActivity(FaceRegEditActivity.class);
        final Button upload = (Button) edit.findViewById(R.id.btn_upload_face);
        final RecyclerView faces = (RecyclerView) edit.findViewById(R.id.rv_face);
        layout(faces);
        // Upload stays disabled while no face has been taken.
        assertFalse(upload.isEnabled());

        // Clicking the first face slot starts the capture screen; its intent is reused below to
        // return the result.
        faces.getChildAt(0).findViewById(R.id.iv_face).performClick();
        Intent capture = shadowOf(edit).getNextStartedActivity();
        final NewFaceRegisterActivity camera = Robolectric.buildActivity(NewFaceRegisterActivity.class, capture).setup().get();
        camera.findViewById(R.id.iv_capture).performClick();
        TestUtil.waitForFinish(camera);
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The result ratio is checked against 640/480 ≈ 1.333 within 0.01.
        assertEquals(640 / 480.0, result.getDoubleExtra("face_ratio", 0), 0.01);
        assertTrue(new File(result.getStringExtra("face_path")).length() > 0);

        // Handing the capture result back to the edit screen is what enables upload.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, result);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return upload.isEnabled();
            }
        });
        // A portal page in place of the server's JSON: the uploading dialog still closes.
        HttpServer portal = TestUtil.serve(new TestUtil.Body() {
            public String at(String path) {
                return "<html>请先登录网络</html>";
            }
        });
        // Saved so the real server can be restored after the portal run.
        String server = PreferenceUtils.getStringPreferenceInContext("switchServerUrl", app);
        TestUtil.serverAt("http://127.0.0.1:" + portal.getAddress().getPort());
        upload.performClick();
        // The latest dialog right after the click is the uploading dialog; an HTML reply must
        // still dismiss it.
        final Dialog uploading = ShadowDialog.getLatestDialog();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !uploading.isShowing();
            }
        });
        portal.stop(0);
        TestUtil.serverAt(server);

        // This upload goes to the real server; a face path in the local user row marks success.
        upload.performClick();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !android.text.TextUtils.isEmpty(new UserDao(app).findUserByName(USER).getFace());
            }
        });
        final String imagePath = new UserDao(app).findUserByName(USER).getFace();
        // The server's login reply carries the same image path that was stored locally.
        assertEquals(imagePath, TestUtil.login(USER, "abc123").optString("image_path"));
        waitForFace(faces, imagePath);

        assertEquals(app.getString(R.string.delete_successful), deleteFirstFace(faces));
        // A successful delete clears the path in the adapter, in the local row and on the server.
        assertNull(((FaceAdapter) faces.getAdapter()).getFaces().get(0).imagePath);
        assertNull(new UserDao(app).findUserByName(USER).getFace());
        assertEquals("", TestUtil.login(USER, "abc123").optString("image_path"));

        // A face path kept on the phone that the server holds no face for: the failed delete keeps it.
        String stale = TestBaseApplication.serverUrl() + "/files/banner.png";
        UserBean user = new UserDao(app).findUserByName(USER);
        user.setFace(stale);
        new UserDao(app).saveUser(user);
        // A new edit screen loads the face from the saved user row.
        RecyclerView again = (RecyclerView) Robolectric.setupActivity(FaceRegEditActivity.class).findViewById(R.id.rv_face);
        waitForFace(again, stale);
        assertEquals(app.getString(R.string.delete_failed), deleteFirstFace(again));
        assertEquals(stale, new UserDao(app).findUserByName(USER).getFace());
    }

    @Test
    public void updateIsOfferedOnlyWhenTheServersVersionIsNewer() {
        // The Flutter host screen held by ContextHolder while it is up.
        Activity host = Robolectric.setupActivity(Activity.class);
        // Attached before the service runs, and detached at the end.
        ContextHolder.attach(host);
        // Flags 0 and start id 1. The service stops itself and later shows an alert offering
        // version 3.0.0.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("3.0.0"));

        // The app at the server's version_code (30): no dialog, the user is told it is up to date.
        ShadowAlertDialog.reset();
        // Sets the installed version code to the server's 30, so the second run must find nothing
        // newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 30;
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 2);
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ContextHolder.detach(host);
    }

    /**
     * Lays the list out again on each poll and waits until the adapter's first face has path. The
     * caller can then read row 0 with getChildAt.
     */
    private static void waitForFace(final RecyclerView faces, final String path) {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(faces);
                return path.equals(((FaceAdapter) faces.getAdapter()).getFaces().get(0).imagePath);
            }
        });
    }

    /** Deletes the first face through its delete button and the confirm dialog; returns the result message. */
    private String deleteFirstFace(RecyclerView faces) {
        faces.getChildAt(0).findViewById(R.id.iv_face_delete).performClick();
        // Clicking delete shows a confirm dialog; its positive button sends the delete.
        final Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new support AlertDialog other than the confirm one, which holds the result.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog;
            }
        });
        android.support.v7.app.AlertDialog done = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) done.findViewById(android.R.id.message)).getText().toString();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by closing the result dialog before the caller checks
        // the data.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static void search(RecordManageActivity screen, String keyword) {
        // This click opens the search dialog; its only input is found through the window's view
        // tree.
        screen.findViewById(R.id.right_layout).performClick();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Walks the tree depth-first in child order and returns the first EditText, or null when there
     * is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
