/*
 * Shows the chat privilege description by giving PrivilegeActivity its layout.
 */
package com.prilabex.once.activity.me.vip;

import com.prilabex.once.R;

/**
 * Chat特权
 */
public class ChatPrivilegeActivity extends PrivilegeActivity {

    @Override
    protected int layout() {
        return R.layout.activity_me_vip_chat_privilege;
    }
}
