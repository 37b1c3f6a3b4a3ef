/*
 * Edits one text field whose layout, input view, extra key and empty-message resource come from
 * the subclass constructor. The incoming value under the key prefills the input. Save trims the
 * text and rejects a blank result with a toast. Otherwise it returns the text under the same key
 * through saved().
 */
package com.prilabex.once.activity.data;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 文字资料编辑（昵称、签名）：传入并返回同一个键，去掉首尾空白后不能为空
 */
public abstract class DataTextActivity extends DataFieldActivity {

    private final int layout, editId, emptyTextId;
    private final String key;
    private EditText textET;

    /**
     * @param layout      本页布局
     * @param editId      输入框
     * @param key         传入并返回的键
     * @param emptyTextId 为空时的提示
     */
    protected DataTextActivity(int layout, int editId, String key, int emptyTextId) {
        this.layout = layout;
        this.editId = editId;
        this.key = key;
        this.emptyTextId = emptyTextId;
    }

    @Override
    protected int layout() {
        return layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textET = (EditText) findViewById(editId);
        // The cursor goes to the end of the prefilled text so typing continues after it.
        String text = getIntent().getStringExtra(key);
        if (text != null) {
            textET.setText(text);
            textET.setSelection(text.length());
        }
    }

    @Override
    protected void save() {
        // Example: "  Tom " is returned as "Tom". Input of only spaces trims to empty and is
        // rejected.
        String text = textET.getText().toString().trim();
        if ("".equals(text)) {
            Toast.makeText(this, getResources().getString(emptyTextId), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(key, text);
        saved(intent);
    }
}
