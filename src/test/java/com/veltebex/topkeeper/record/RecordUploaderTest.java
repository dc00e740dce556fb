/*
 * Checks that the record uploader marks as uploaded only the records the server accepts. Records
 * are stored with upload flag 1, an upload is started, and each test polls the pending list until
 * it settles.
 */
package com.veltebex.topkeeper.record;

import static org.junit.Assert.assertEquals;

import com.veltebex.topkeeper.TestUtil;
import com.veltebex.topkeeper.bean.RecordBean;
import com.veltebex.topkeeper.database.RecordDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecordUploaderTest {

    /**
     * Stores one access record for the logged-in user with upload 1, which keeps it in the pending
     * list until an upload marks it; the device name repeats the serial.
     */
    private void save(RecordDao dao, String devSn, String devMac) {
        RecordBean record = new RecordBean();
        record.setDevSn(devSn);
        record.setDevMac(devMac);
        record.setDevName(devSn);
        record.setEventTime("20250101120000");
        record.setOpUser("13800000001");
        record.setUpload(1);
        dao.saveRecord(record);
    }

    @Test
    public void aRecordTheServerRefusesStaysPendingWhileTheOthersAreMarked() {
        TestUtil.login("13800000001", "abc123");
        final RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication());
        save(dao, "TK0000001", "AA:BB:CC:DD:EE:01");
        save(dao, "TK0000004", "AA:BB:CC:DD:EE:04");
        save(dao, "TK0000004", "AA:BB:CC:DD:EE:04");
        dao.getRecordsByUser("13800000001");

        // Three records are pending at this point; the test expects the upload to leave exactly
        // the two TK0000004 ones pending.
        RecordUploader.uploadRecords();

        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<RecordBean> pending = dao.getPendingRecords();
                return pending != null && pending.size() == 2;
            }
        });
        for (RecordBean record : dao.getPendingRecords()) {
            assertEquals("TK0000004", record.getDevSn());
        }
    }

    @Test
    public void aRecordSavedWhileTheUploadIsUnderWayStaysPending() {
        TestUtil.login("13800000001", "abc123");
        final RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication());
        save(dao, "TK0000001", "AA:BB:CC:DD:EE:01");
        RecordUploader.uploadRecords();
        // Saved after the upload has started, so it gets id 2, and the test expects an upload that
        // began before it existed not to mark it.
        save(dao, "TK0000001", "AA:BB:CC:DD:EE:01");

        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes when nothing is pending or one record is; the next line then asserts id
                // 2, so an empty list fails there with 0.
                return dao.getPendingRecords() == null || dao.getPendingRecords().size() == 1;
            }
        });
        assertEquals(2, dao.getPendingRecords() == null ? 0 : dao.getPendingRecords().get(0).getId());
    }
}
