package com.tallemex.tranair.android;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SelectAppsCorruptConfigTest extends AppTestBase {

    @Test
    public void aCorruptConfigIsReportedByTheAppList() throws Exception {
        startToHome();
        FileOutputStream out = app.openFileOutput("config.xml", Context.MODE_PRIVATE);
        out.write("<config><groups".getBytes("UTF-8"));
        out.close();
        launch(SelectAppsActivity.class, new Intent(app, SelectAppsActivity.class));
        String error = app.getString(R.string.Error_Could_Not_Load_Restriced_Apps_From_Config_File);
        waitUntil("the load error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
