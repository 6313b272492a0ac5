package com.dorderia.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActionMetaData;
import com.dorderia.DorderiaLead;
import com.dorderia.errors.MktoException;

/**
 * The host app's part: it initializes the SDK, reports an action and associates a lead.
 */
public class HostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dorderia.getInstance(this).initializeSDK("123-ABC-456", "stub-secret", "native");
    }

    /** What a "Buy" button would call. */
    public void onPurchase() {
        DorderiaActionMetaData metaData = new DorderiaActionMetaData();
        metaData.setActionType("Shopping");
        metaData.setActionDetails("Red shirt");
        metaData.setActionMetric("30");
        Dorderia.getInstance(this).reportAction("Bought Shirt", metaData);
    }

    /** What a sign-up form would call. */
    public void onSignUp() {
        DorderiaLead lead = new DorderiaLead();
        lead.setFirstName("Ada");
        lead.setLastName("Lovelace");
        try {
            lead.setEmail("ada@example.org");
        } catch (MktoException e) {
            Log.e("Host", e.getMessage());
        }
        Dorderia.getInstance(this).associateLead(lead);
    }
}
