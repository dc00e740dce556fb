package com.veltebex.topkeeper.activity;

import android.os.Bundle;
import android.view.View;

import com.veltebex.topkeeper.R;

/**
 * Has no caller: FaceRegEditActivity opens NewFaceRegisterActivity, which returns face_path and
 * face_ratio.
 */
public class FaceRegisterActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_register);
    }

    @Override
    public void onClick(View v) {

    }
}
