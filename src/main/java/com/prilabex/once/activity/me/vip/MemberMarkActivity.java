/*
 * Shows the member mark description by giving PrivilegeActivity its layout.
 */
package com.prilabex.once.activity.me.vip;

import com.prilabex.once.R;

/**
 * 会员标识
 */
public class MemberMarkActivity extends PrivilegeActivity {

    @Override
    protected int layout() {
        return R.layout.activity_me_vip_member_mark;
    }
}
