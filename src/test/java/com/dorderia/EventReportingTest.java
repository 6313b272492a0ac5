package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.SdkUtils;

import org.json.JSONObject;
import org.junit.Test;

public class EventReportingTest extends SdkTestBase {

    @Test
    public void initializedSdkSendsInitAndAppOpenWhenTheHostResumes() throws Exception {
        initialize();
        assertEquals(MUNCHKIN, SdkUtils.loadStringPref(app, "mkto.munchkinid"));
        assertEquals("native", SdkUtils.loadStringPref(app, "makt_framework_type"));
        resumeHost().pause();
        waitFor("app open", () -> serverEvent("name", "mkt_app_open") != null);
        JSONObject init = serverEvent("event_type", "init");
        assertEquals(android.os.Build.BRAND, init.getJSONObject("device_state").getJSONObject("build").getString("brand"));
        System.out.println("now=" + System.currentTimeMillis());
    }
}
