// Stand-in for SearchDialog's SearchFragment (com.wyt.searchbox, wenwenwen888/SearchDialog 1.0.1,
// not on any reachable registry): a dialog with a text field, built in code, that hands the
// trimmed keyword to the listener when the search action is pressed.
package com.wyt.searchbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.wyt.searchbox.custom.IOnSearchClickListener;

public class SearchFragment extends DialogFragment {

    private IOnSearchClickListener onSearchClickListener;
    private EditText keywordText;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    public void setOnSearchClickListener(IOnSearchClickListener listener) {
        onSearchClickListener = listener;
    }

    public void showFragment(FragmentManager fragmentManager, String tag) {
        if (!isAdded()) show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        keywordText = new EditText(getActivity());
        keywordText.setSingleLine();
        keywordText.setInputType(InputType.TYPE_CLASS_TEXT);
        keywordText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        keywordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                search();
                dismiss();
                return true;
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(keywordText)
                .setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        search();
                    }
                })
                .create();
    }

    private void search() {
        if (onSearchClickListener != null) {
            onSearchClickListener.OnSearchClick(keywordText.getText().toString().trim());
        }
    }
}
