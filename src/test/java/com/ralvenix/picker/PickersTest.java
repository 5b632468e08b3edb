/*
 * Exercises the pickers the game opens. Each test asks for a dialog through running or
 * AndroidPickers, finds its DialogFragment by tag, turns wheels or sets values, clicks a button
 * and compares the text GameCalls recorded. Dialogs appear through posted work, so the helpers
 * idle the main looper before looking, and they call GameCalls.take() after showing or settling to
 * drop the translation requests. This leaves a click returning only the picked result. The
 * positive button sends the value in the game's units (whole numbers, tenths, total inches,
 * minutes, seconds, meters, kilograms, gender ordinal). The negative button sends nothing from
 * running's pickers and onCancel() from AndroidPickers. Each test ends by checking that the
 * fragment is gone.
 */
package com.ralvenix.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;
import com.ralvenix.running_common.R;

import org.cocos2dx.lib.GameCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        // The static running flag is reset so every test starts the activity from the same state.
        RunningApp.isRunningNow = false;
        activity = Robolectric.buildActivity(WLMainActivity.class).setup().get();
        idle();
        // Drops the calls made while the activity starts, so the first click in a test sees only
        // its own result.
        GameCalls.take();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog the fragment under this tag shows; the translations it asked for are dropped. */
    private Dialog shown(String tag) {
        idle();
        GameCalls.take();
        // The fragment must already be added under this tag; idling first is what makes that true.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Clicks a button and returns what reached the game. */
    private static String click(Dialog dialog, int which) {
        // The date and time dialogs are platform AlertDialog subclasses, the others are AppCompat
        // ones, and the two classes share no type that has getButton.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
        return GameCalls.take();
    }

    /** Turns a wheel as the user does, so its listener hears of it. */
    private static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        // setValue alone does not notify the listener, so the shadow's stored listener is called
        // by hand with the old and new values.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /**
     * running's dialogs use platform NumberPicker wheels; the AndroidPickers layouts use the
     * com.shawnlin NumberPicker that value() reads.
     */
    private static NumberPicker wheel(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static int value(Dialog dialog, int id) {
        return ((com.shawnlin.numberpicker.NumberPicker) dialog.findViewById(id)).getValue();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs posted work and drops the translations it asked for. */
    private static void settle() {
        idle();
        GameCalls.take();
    }

    private void assertClosed(String tag) {
        idle();
        // Dismissing the dialog removes its fragment, so a null lookup shows the dialog closed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void askForNumberSendsTheWholeNumberPicked() {
        running.askForNumber(170, 100, 220, "Height");
        Dialog dialog = shown("numberPicker");
        assertEquals("Height", text(dialog, R.id.title));
        assertEquals(170, wheel(dialog, R.id.firstPart).getValue());
        // Confirming without turning the wheel sends the initial value unchanged.
        assertEquals("didPickNumber(170)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        running.askForNumber(170, 100, 220, "Height");
        dialog = shown("numberPicker");
        turn(wheel(dialog, R.id.firstPart), 182);
        assertEquals("didPickNumber(182)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        running.askForNumber(170, 100, 220, "Height");
        assertEquals("", click(shown("numberPicker"), DialogInterface.BUTTON_NEGATIVE));
        assertClosed("numberPicker");
    }

    @Test
    public void askForDecimalSendsTheWeightWithItsTenthsAndStopsAtTheMaximum() {
        // 72.46 splits into a whole part of 72 and tenths of 5, so the tenths are rounded (0.46 →
        // 5), not truncated. Turning the tenths to 8 then yields 72.8.
        running.askForDecimal(72.46f, 40, 150, "Weight");
        Dialog dialog = shown("decimalPicker");
        assertEquals(72, wheel(dialog, R.id.firstPart).getValue());
        assertEquals(5, wheel(dialog, R.id.secondPart).getValue());
        turn(wheel(dialog, R.id.secondPart), 8);
        assertEquals("didPickDecimal(72.8)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        // At the maximum whole part the tenths wheel allows only what keeps the value in range.
        running.askForDecimal(149.5f, 40, 150, "Weight");
        dialog = shown("decimalPicker");
        // Starting from 149.5, a whole part of 150 with tenths 5 would be 150.5, above the
        // maximum, so the tenths wheel is capped at 0. The value is then sent as 150 with no ".0".
        turn(wheel(dialog, R.id.firstPart), 150);
        assertEquals(0, wheel(dialog, R.id.secondPart).getMaxValue());
        assertEquals("didPickDecimal(150)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        running.askForDecimal(72.5f, 40, 150, "Weight");
        assertEquals("", click(shown("decimalPicker"), DialogInterface.BUTTON_NEGATIVE));
        assertClosed("decimalPicker");
    }

    @Test
    public void askForInchesSendsTotalInchesAndStopsAtTheMinimum() {
        running.askForInches(69, 54, 75, "Height");
        Dialog dialog = shown("inchesPicker");
        // 69 inches splits into 5 feet and 9 inches.
        assertEquals(5, wheel(dialog, R.id.firstPart).getValue());
        assertEquals(9, wheel(dialog, R.id.secondPart).getValue());
        assertEquals("didPickInches(69)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        // 5'2" turned down to 4 feet becomes the minimum 4'6".
        running.askForInches(62, 54, 75, "Height");
        dialog = shown("inchesPicker");
        turn(wheel(dialog, R.id.firstPart), 4);
        // 4 feet with the old 2 inches is 50, below the minimum of 54, so the inches wheel is
        // raised to 6 and the total sent is 54.
        assertEquals(6, wheel(dialog, R.id.secondPart).getValue());
        assertEquals("didPickInches(54)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        running.askForInches(69, 54, 75, "Height");
        assertEquals("", click(shown("inchesPicker"), DialogInterface.BUTTON_NEGATIVE));
        assertClosed("inchesPicker");
    }

    @Test
    public void numberDialogTitleReadsAgainstItsBackground() {
        running.askForNumber(34, 16, 99, "Age");
        Dialog dialog = shown("numberPicker");
        View decor = dialog.getWindow().getDecorView();
        // The decor view is drawn into a bitmap so that the pixel at the title's top-left corner
        // in the window can be read as the background colour.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        TextView title = dialog.findViewById(R.id.title);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        // The text's colour, whatever its alpha, differs from the dialog's background behind it.
        assertNotEquals(bitmap.getPixel(at[0], at[1]) & 0xFFFFFF, title.getCurrentTextColor() & 0xFFFFFF);
    }

    /** Sets the time as the user does and lets the range check run. */
    private static TimePicker setTime(TimePickerDialog dialog, int hour, int minute) {
        dialog.updateTime(hour, minute);
        // The range check runs later on the main looper, so 200 ms of looper time is run before
        // the picker is read. The picker's id belongs to the platform, so it is looked up by name
        // in the system resources.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
    }

    @Test
    public void askForTimeSendsMinutesKeptWithinTheRange() {
        // Times are minutes after midnight: 450 is 7:30, and the range runs from 420 (7:00) to 600
        // (10:00). Setting 8:15 sends 8 × 60 + 15 = 495.
        running.askForTime(450, 420, 600, "Wake up");
        TimePickerDialog dialog = (TimePickerDialog) shown("timePicker");
        TimePicker picker = dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        assertEquals("Wake up", shadowOf(dialog).getTitle().toString());
        assertEquals(7, (int) picker.getHour());
        assertEquals(30, (int) picker.getMinute());
        setTime(dialog, 8, 15);
        assertEquals("didPickTime(495)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        running.askForTime(450, 420, 600, "Wake up");
        dialog = (TimePickerDialog) shown("timePicker");
        // 11:40 is 700 minutes, above 600, so the picker is pulled back to 10:00 and 600 is sent.
        assertEquals(10, (int) setTime(dialog, 11, 40).getHour());
        assertEquals("didPickTime(600)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        running.askForTime(450, 420, 600, "Wake up");
        dialog = (TimePickerDialog) shown("timePicker");
        // 6:05 is 365 minutes, below 420, so the picker becomes 7:00, its minute reads 0, and 420
        // is sent.
        assertEquals(0, (int) setTime(dialog, 6, 5).getMinute());
        assertEquals("didPickTime(420)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        running.askForTime(450, 420, 600, "Wake up");
        assertEquals("", click(shown("timePicker"), DialogInterface.BUTTON_NEGATIVE));
        assertClosed("timePicker");
    }

    private static double seconds(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Noon keeps the instant far from midnight, so a shift of an hour cannot change the
        // calendar day. Calendar.set leaves the current milliseconds in place, so they are zeroed
        // to make the value whole seconds.
        c.set(year, month, day, 12, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000.;
    }

    /** The date sent keeps the time of day of the pick; the game stand-in records six digits. */
    private static void assertDateSent(int year, int month, int day, String calls) {
        Calendar expected = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day, so the expected value is today's
        // clock time on the given date. It is therefore compared within 10000 seconds rather than
        // exactly.
        expected.set(year, month, day);
        // Stripping the call's name and closing parenthesis leaves only the number of seconds that
        // was sent.
        double sent = Double.parseDouble(calls.replace("setDateNative(", "").replace(")\n", ""));
        assertEquals(expected.getTimeInMillis() / 1000., sent, 10000);
    }

    @Test
    public void showDatePickerSendsTheDateWithinItsRange() {
        // Both arguments are seconds since the epoch, and the second one becomes the picker's
        // maximum date in milliseconds.
        AndroidPickers.showDatePicker(seconds(2000, Calendar.JUNE, 15), seconds(2010, Calendar.JANUARY, 1));
        DatePickerDialog dialog = (DatePickerDialog) shown("date_picker");
        DatePicker picker = dialog.getDatePicker();
        assertEquals(2000, picker.getYear());
        assertEquals(Calendar.JUNE, picker.getMonth());
        assertEquals(15, picker.getDayOfMonth());
        // The range runs from 110 years ago to the date given.
        assertEquals((long) (seconds(2010, Calendar.JANUARY, 1) * 1000), picker.getMaxDate());
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(picker.getMinDate());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 110, min.get(Calendar.YEAR));
        assertDateSent(2000, Calendar.JUNE, 15, click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showDatePicker(seconds(2000, Calendar.JUNE, 15), seconds(2010, Calendar.JANUARY, 1));
        dialog = (DatePickerDialog) shown("date_picker");
        // These calls change the dialog that is already open, and their effect shows only after
        // settle() runs the posted work.
        AndroidPickers.setDatePickerValue(seconds(1985, Calendar.MARCH, 3));
        AndroidPickers.setDatePickerTillValue(seconds(1990, Calendar.JANUARY, 1));
        settle();
        assertEquals(1985, dialog.getDatePicker().getYear());
        assertEquals((long) seconds(1990, Calendar.JANUARY, 1) * 1000, dialog.getDatePicker().getMaxDate());
        assertDateSent(1985, Calendar.MARCH, 3, click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showDatePicker(seconds(2000, Calendar.JUNE, 15), seconds(2010, Calendar.JANUARY, 1));
        // Unlike running's pickers, AndroidPickers reports a negative click to the game as
        // onCancel().
        assertEquals("onCancel()\n", click(shown("date_picker"), DialogInterface.BUTTON_NEGATIVE));
        assertClosed("date_picker");
    }

    @Test
    public void showGenderPickerSendsTheGenderOrdinal() {
        AndroidPickers.showGenderPicker(2);
        Dialog dialog = shown("gender_picker");
        // Gender 2 shows wheel position 3 and the label FEMALE, so the wheel runs one above the
        // ordinal, and confirming sends 2 back.
        assertEquals(3, value(dialog, R.id.number_picker));
        assertEquals("FEMALE", text(dialog, R.id.picker_header_2));
        assertEquals("setGenderNative(2)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showGenderPicker(0);
        dialog = shown("gender_picker");
        AndroidPickers.setGenderPickerValue(3);
        settle();
        // Setting 3 shows OTHER and sends 3.
        assertEquals("OTHER", text(dialog, R.id.picker_header_2));
        assertEquals("setGenderNative(3)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showGenderPicker(1);
        assertEquals("onCancel()\n", click(shown("gender_picker"), DialogInterface.BUTTON_NEGATIVE));
        assertClosed("gender_picker");
    }

    @Test
    public void showHeightPickerSendsMetersInMetricAndImperial() {
        // Unit 0 is metric: 1.75 m splits into 1 on the high wheel and 75 on the low wheel, within
        // the range 0.4 to 2.5 m.
        AndroidPickers.showHeightPicker(0, 1.75f, 0.4f, 2.5f);
        Dialog dialog = shown("height_picker");
        assertEquals(1, value(dialog, R.id.high_value_picker));
        assertEquals(75, value(dialog, R.id.low_value_picker));
        assertEquals("setHeightNative(1.75, 0)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showHeightPicker(0, 1.75f, 0.4f, 2.5f);
        dialog = shown("height_picker");
        AndroidPickers.setHeightPickerValue(1.62f);
        settle();
        // In metric the header shows the whole height in centimetres.
        assertEquals("162 cm", text(dialog, R.id.picker_header_2));
        assertEquals("setHeightNative(1.62, 0)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        // Unit 1 is imperial: 1.7526 m is 69 × 0.0254, which shows as 5 ft 9 in and is sent back
        // as meters with unit 1.
        AndroidPickers.showHeightPicker(1, 1.7526f, 0.4f, 2.5f);
        dialog = shown("height_picker");
        assertEquals(5, value(dialog, R.id.high_value_picker));
        assertEquals(9, value(dialog, R.id.low_value_picker));
        assertEquals("setHeightNative(1.7526, 1)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        // 1.82 m is 5.971 ft: the rounded inches carry into the feet.
        AndroidPickers.showHeightPicker(1, 1.82f, 0.4f, 2.5f);
        dialog = shown("height_picker");
        assertEquals(6, value(dialog, R.id.high_value_picker));
        assertEquals(0, value(dialog, R.id.low_value_picker));
        // The value sent is recomputed from 6 ft 0 in as 72 × 0.0254 = 1.8288 m, so the 1.82
        // passed in is not kept.
        assertEquals("setHeightNative(1.8288, 1)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showHeightPicker(1, 1.7526f, 0.4f, 2.5f);
        // Cancelling the dialog directly, as with a back press, also reports onCancel() and
        // removes the fragment.
        shown("height_picker").cancel();
        idle();
        assertEquals("onCancel()\n", GameCalls.take());
        assertClosed("height_picker");
    }

    @Test
    public void showWeightPickerSendsKilogramsInMetricAndImperial() {
        AndroidPickers.showWeightPicker(0, 72.5f, 40, 150);
        Dialog dialog = shown("weight_picker");
        // 72.5 kg splits into 72 on the high wheel and 5 tenths on the low wheel.
        assertEquals(72, value(dialog, R.id.high_value_picker));
        assertEquals(5, value(dialog, R.id.low_value_picker));
        assertEquals("72.5 kg", text(dialog, R.id.picker_header_2));
        assertEquals("setWeightNative(72.5, 0)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showWeightPicker(0, 72.5f, 40, 150);
        dialog = shown("weight_picker");
        AndroidPickers.setWeightPickerValue(80.3f);
        settle();
        assertEquals("80.3 kg", text(dialog, R.id.picker_header_2));
        assertEquals("setWeightNative(80.3, 0)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showWeightPicker(1, 72.5f, 40, 150);
        dialog = shown("weight_picker");
        // 72.5 kg shows as 159.8 lb, and the weight sent is computed from the shown pounds: 159.8
        // × 0.45359 ≈ 72.4841 kg, not the original 72.5.
        assertEquals("159.8 lb", text(dialog, R.id.picker_header_2));
        assertEquals("setWeightNative(72.4841, 1)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        // Turning the unit wheel keeps the weight and reports the unit shown last.
        AndroidPickers.showWeightPicker(0, 72.5f, 40, 150);
        dialog = shown("weight_picker");
        // The unit picker is a container whose first child is the wheel, and turning it to 1
        // switches to pounds, so 159.8 lb shows as 159 and 8.
        turn((NumberPicker) ((ViewGroup) dialog.findViewById(R.id.unit_picker)).getChildAt(0), 1);
        assertEquals(159, value(dialog, R.id.high_value_picker));
        assertEquals(8, value(dialog, R.id.low_value_picker));
        settle();
        assertEquals("setWeightNative(72.4841, 1)\n", click(dialog, DialogInterface.BUTTON_POSITIVE));

        AndroidPickers.showWeightPicker(0, 72.5f, 40, 150);
        shown("weight_picker").cancel();
        idle();
        assertEquals("onCancel()\n", GameCalls.take());
        assertClosed("weight_picker");
    }
}
