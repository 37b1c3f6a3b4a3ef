/*
 * Shows the member privilege description by giving PrivilegeActivity its layout.
 */
package com.prilabex.once.activity.me.vip;

import com.prilabex.once.R;

/**
 * 会员特权
 */
public class MemberPrivilegeActivity extends PrivilegeActivity {

    @Override
    protected int layout() {
        return R.layout.activity_me_vip_member_privilege;
    }
}
