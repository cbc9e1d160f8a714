/*
 * Drives every BarcodeUtility command against the Robolectric application and checks what each one
 * broadcasts. The check reads the shadow's record of sent broadcasts and compares each action and
 * its extras, in call order. A shared helper issues the same fixed sequence of commands, so one
 * test can compare the broadcasts index by index. Another test runs the same commands and confirms
 * that a null context or a null module type sends nothing.
 */
package com.syderix;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.syderix.BarcodeUtility.ModuleType;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BarcodeUtilityTest {
    /**
     * Prefix shared by every expected action; the expected strings below hold only the part after
     * it.
     */
    private static final String A = "android.intent.action.";

    /**
     * Issues 27 commands in a fixed order. The expected array in the first test lists their
     * broadcasts in that same order, so adding, removing or reordering a call here needs the same
     * change there.
     */
    private static void commands(BarcodeUtility u, Context c) {
        // The module type becomes the function extra: per the expected broadcasts, BARCODE_2D
        // gives 2, BARCODE_1D gives 0 and AUTOMATIC_ADAPTATION gives 101.
        u.open(c, ModuleType.BARCODE_2D);
        u.close(c, ModuleType.AUTOMATIC_ADAPTATION);
        u.startScan(c, ModuleType.BARCODE_1D);
        u.stopScan(c, ModuleType.BARCODE_2D);
        u.setOutputMode(c, 2);
        u.setScanOutTime(c, 3000);
        // The result action and the data key travel as the resultAction and data extras.
        u.setScanResultBroadcast(c, "my.RESULT", "barcode");
        u.openKeyboardHelper(c);
        u.closeKeyboardHelper(c);
        u.enablePlaySuccessSound(c, true);
        u.enablePlayFailureSound(c, false);
        u.enableVibrate(c, true);
        u.enableEnter(c, false);
        u.enableTAB(c, true);
        u.setSuffix(c, "#");
        u.setPrefix(c, "$");
        u.interceptTrimLeft(c, 1);
        u.interceptTrimRight(c, 2);
        u.filterCharacter(c, "-");
        u.setBarcodeEncodingFormat(c, 1);
        u.enableContinuousScan(c, true);
        u.setContinuousScanIntervalTime(c, 50);
        u.setContinuousScanTimeOut(c, 9000);
        u.setScanFailureBroadcast(c, true);
        u.setReleaseScan(c, false);
        u.setParam_zebra(c, 7, 8);
        // A request without arguments, so its broadcast carries no extras.
        u.getKeyboardHelperParam(c);
    }

    @Test
    public void eachCommandBroadcastsItsActionWithItsExtras() {
        // The shadow of this application records every sent broadcast, which getBroadcastIntents
        // reads back below.
        Application app = RuntimeEnvironment.getApplication();
        commands(BarcodeUtility.getInstance(), app);
        // One entry per command in commands(). Each entry is the action without the common prefix,
        // a space, then the extras in key order as TreeMap's toString prints them, for example
        // {data=barcode, resultAction=my.RESULT}.
        String[] expected = {
            "ENABLE_FUNCTION_BARCODE_RFID {function=2}", "DISABLE_FUNCTION_BARCODE_RFID {function=101}",
            "START_BARCODE_RFID {function=0}", "STOP_BARCODE_RFID {function=2}", "OUTPUT_BARCODE_RFID {mode=2}",
            "TIMEOUT_BARCODE_RFID {time=3000}", "SCAN_RESULT_BROADCAST {data=barcode, resultAction=my.RESULT}",
            "OPEN_BARCODE_RFID {}", "CLOSE_BARCODE_RFID {}", "SUCCESS_SOUND_BARCODE_RFID {successSound=true}",
            "FAIL_SOUND_BARCODE_RFID {failureSound=false}", "VIBRATE_BARCODE_RFID {vibrate=true}",
            "ENABLE_ENTER_BARCODE_RFID {enter=false}", "ENABLE_TAB_BARCODE_RFID {tab=true}",
            "SUFFIX_CHARACTER_BARCODE_RFID {suffix=#}", "PREFIX_CHARACTER_BARCODE_RFID {prefix=$}",
            "TRIM_LEFT_CHARACTER_BARCODE_RFID {num=1}", "TRIM_RIGHT_CHARACTER_BARCODE_RFID {num=2}",
            "FILTER_CHARACTER_BARCODE_RFID {chars=-}", "FORMAT_BARCODE {format=1}",
            "CONTINUOUS_SCAN_BARCODE_RFID {isContinuous=true}", "CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID {intervalTime=50}",
            "CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID {timeOut=9000}", "SCAN_FAILURE_BROADCAST {enable=true}",
            "SCAN_RELEASESCAN {enable=false}", "SCAN_ZEBRA_PARAM_SET {paramId=7, paramValue=8}",
            "SCAN_KEYBOARD_HELPER_PARAM_REQUEST {}",
        };
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The count is checked first, so a missing or extra broadcast fails here rather than as a
        // shifted mismatch further down.
        assertEquals(expected.length, sent.size());
        for (int i = 0; i < expected.length; i++) {
            Intent intent = sent.get(i);
            // A TreeMap sorts the extras by key, so the string comparison does not depend on the
            // Bundle's iteration order; an intent without extras prints as {}.
            Map<String, Object> extras = new TreeMap<>();
            if (intent.getExtras() != null)
                for (String k : intent.getExtras().keySet())
                    extras.put(k, intent.getExtras().get(k));
            assertEquals(A + expected[i], intent.getAction() + " " + extras);
        }
        // The value types the service reads: ints, booleans and strings as given.
        assertEquals(2, sent.get(0).getIntExtra("function", -1));
        // Counting from 0 in the order of commands(), index 9 is the success-sound command and
        // index 14 the suffix command.
        assertEquals(true, sent.get(9).getBooleanExtra("successSound", false));
        assertEquals("#", sent.get(14).getStringExtra("suffix"));
    }

    @Test
    public void aNullContextOrModuleSendsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs every command with a null context, then the four module commands with a null module
        // type; none of them may broadcast.
        commands(BarcodeUtility.getInstance(), null);
        BarcodeUtility.getInstance().open(app, null);
        BarcodeUtility.getInstance().close(app, null);
        BarcodeUtility.getInstance().startScan(app, null);
        BarcodeUtility.getInstance().stopScan(app, null);
        // Zero broadcasts on the application shows that each null input was dropped before
        // anything was sent.
        assertEquals(0, Shadows.shadowOf(app).getBroadcastIntents().size());
    }
}
