package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock-down config file: the master copy, the round trip, groups and apps, the lockout record. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ConfigHelper.App app(String packageName, String name, boolean restricted) {
        ConfigHelper.App app = new ConfigHelper.App();
        app.setPackageName(packageName);
        app.setDisplayName(name);
        app.setRestricted(restricted);
        return app;
    }

    private void writeFile(String text) throws Exception {
        FileOutputStream out = context.openFileOutput("config.xml", Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void theMasterCopyIsReadAndEverySettingSurvivesAWriteAndRead() throws Exception {
        ConfigHelper.Config config = new ConfigHelper(context).read();
        assertEquals("2.0", config.getVersion());
        assertEquals("taskpro", config.getAdminPassword());
        assertTrue(config.isInitialUse() && config.isRestricted() && config.isAutoStartEnabled());
        assertFalse(config.isSandboxEnabled());
        assertEquals(0, config.getFailedAuthenticationCount());
        assertNull(config.getFailedAuthenticationTime());
        ConfigHelper.Group group = config.getGroups().get(0);
        assertTrue(group.isDefault() && group.isRestricted());
        assertEquals("Default", group.getName());
        assertFalse(group.getApp("com.google.android.apps.maps", "Maps").isRestricted());
        assertTrue(group.getApp("com.android.browser", "Browser").isRestricted());

        config.setInitialUse(false);
        config.setRestriction(false);
        config.setAutoStart(false);
        config.enableSandbox(true);
        config.setFailedAuthenticationCount(4);
        Date failed = new Date(1700000000000L - 1700000000000L % 60000);
        config.setFailedAuthenticationTime(failed);
        group.removeApp("com.android.browser", "Browser");
        ConfigHelper.Group second = new ConfigHelper.Group();
        second.setName("Night");
        second.setApp(app("com.example.mail", "Mail", true));
        config.getGroups().add(second);
        new ConfigHelper(context).write(config);

        ConfigHelper.Config read = new ConfigHelper(context).read();
        assertFalse(read.isInitialUse() || read.isRestricted() || read.isAutoStartEnabled());
        assertTrue(read.isSandboxEnabled());
        assertEquals(4, read.getFailedAuthenticationCount());
        assertEquals(failed, read.getFailedAuthenticationTime());
        assertEquals(2, read.getGroups().size());
        ConfigHelper.Group first = read.getGroups().get(0);
        assertNull(first.getApp("com.android.browser", "Browser"));
        assertFalse(first.getApp("com.android.settings", "Settings").isRestricted());
        assertNull(first.getApp("com.example.mail", "Mail"));
        ConfigHelper.Group night = read.getGroups().get(1);
        assertEquals("Night", night.getName());
        assertFalse(night.isDefault() || night.isRestricted());
        assertTrue(night.getApp("com.example.mail", "Mail").isRestricted());
    }

    @Test
    public void aLockoutTimeWrittenUnderOneLocaleIsReadUnderAnother() throws Exception {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            ConfigHelper.Config config = new ConfigHelper(context).read();
            Date failed = new Date(1700000000000L - 1700000000000L % 60000);
            config.setFailedAuthenticationTime(failed);
            new ConfigHelper(context).write(config);
            Locale.setDefault(Locale.US);
            assertEquals(failed, new ConfigHelper(context).read().getFailedAuthenticationTime());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aRepeatedAppKeepsItsFirstEntryAndAnAppOutsideAGroupIsRefused() throws Exception {
        writeFile("<config restriction=\"off\"><groups><group name=\"A\">"
                + "<app package_name=\"p.q\" display_name=\"Q\" restricted=\"0\"/>"
                + "<app package_name=\"p.q\" display_name=\"Q\" restricted=\"1\"/>"
                + "</group></groups></config>");
        ConfigHelper.Config config = new ConfigHelper(context).read();
        assertFalse(config.isRestricted());
        assertFalse(config.getGroups().get(0).getApp("p.q", "Q").isRestricted());

        for (String bad : new String[] {
                "<config><groups></groups><app package_name=\"p.q\"/></config>", "<config><groups"}) {
            writeFile(bad);
            try {
                new ConfigHelper(context).read();
                fail("read " + bad);
            } catch (ConfigHelper.ConfigException expected) {
                // a corrupt file is reported, not half read
            }
        }
    }
}
