/*
 * Signature editor: the shared text-editing behaviour set up with the signature layout, field, key
 * and empty-text message.
 */
package com.prilabex.once.activity.data;

import com.prilabex.once.R;

/**
 * 签名编辑<br>
 * 传入并返回 "signature"
 */
public class DataSignatureActivity extends DataTextActivity {

    /**
     * Android creates activities through a no-argument constructor, so the settings are fixed
     * here.
     */
    public DataSignatureActivity() {
        super(R.layout.activity_data_signature, R.id.signature_et, "signature", R.string.data_signature_empty_text);
    }
}
