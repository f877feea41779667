package com.tallemex.tranair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.tallemex.tranair.TranAirSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

    private SettingsActivity openSettings() {
        click(R.id.settings);
        return go(SettingsActivity.class);
    }

    private void change(SettingsActivity settings, int brightness, int volume) {
        ((SeekBar) settings.findViewById(R.id.backlightcontrol)).setProgress(brightness);
        ((SeekBar) settings.findViewById(R.id.volumecontrol)).setProgress(volume);
        click(R.id.metric_on);
    }

    @Test
    public void brightnessVolumeAndMetricAreSavedAndAppliedAndBackLeavesThem() throws Exception {
        startToHome();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        int brightness = TranAirSettings.getBrightness();
        SettingsActivity settings = openSettings();
        change(settings, 30, 2);
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(top() instanceof MainActivity2);
        assertFalse(TranAirSettings.isMetricEnabled());
        assertEquals(brightness, TranAirSettings.getBrightness());

        settings = openSettings();
        change(settings, 30, 2);
        assertEquals(0.3f, settings.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        click(R.id.save);
        settle();
        assertTrue(top() instanceof MainActivity2);
        assertTrue(TranAirSettings.isMetricEnabled());
        assertEquals(30, TranAirSettings.getBrightness());
        assertEquals(2, TranAirSettings.getVolume());
        assertEquals(76, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }
}
