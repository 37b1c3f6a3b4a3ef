/*
 * Nickname editor: the shared text-editing behaviour set up with the nickname layout, field, key
 * and empty-text message.
 */
package com.prilabex.once.activity.data;

import com.prilabex.once.R;

/**
 * 昵称编辑<br>
 * 传入并返回 "nickname"
 */
public class DataNickNameActivity extends DataTextActivity {

    /**
     * Android creates activities through a no-argument constructor, so the settings are fixed
     * here.
     */
    public DataNickNameActivity() {
        super(R.layout.activity_data_nickname, R.id.nickname_et, "nickname", R.string.data_nickname_empty_text);
    }
}
