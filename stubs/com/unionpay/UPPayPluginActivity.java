package com.unionpay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the UnionPay plugin's pay screen (billing). It shows the transaction number and
 * pays nothing; it finishes with no result unless something sets one.
 */
public class UPPayPluginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("UnionPay stand-in, tn: " + getIntent().getStringExtra("tn"));
        setContentView(textView);
    }
}
