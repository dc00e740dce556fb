/*
 * Shows the face registration help layout and closes when the title bar's left area is tapped.
 * FaceRegEditActivity opens it from its tip text and from the adapter's tip action.
 */
package com.veltebex.topkeeper.activity;

import android.os.Bundle;
import android.view.View;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.view.TitleBar;

public class FaceRegHelpActivity extends BaseActivity {
    TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_reg_help);
        titleBar = findViewById(R.id.title_bar);
        setupBackButton();
    }

    private void setupBackButton() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
