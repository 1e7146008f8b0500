package com.telsavex.jinan.ui;

/**
 * Reuses AbscenceActivity but calls GetRemarks and titles the screen with "'s Remarks".
 */
public class RemarksActivity extends AbscenceActivity {

    @Override
    protected String getMethodName() {
        return "GetRemarks";
    }

    @Override
    protected String getTitleSuffix() {
        return "'s Remarks";
    }
}
