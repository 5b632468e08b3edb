/*
 * Shows a height chooser with two number wheels and a unit wheel, keeping the height in meters in
 * mMValue and showing it either as meters and centimeters or as feet and inches. The constructor
 * builds the view and wires the listeners. fillPicker sets each wheel's range, format and position
 * from mMValue for the current mode, and currentValueM reads the wheels back into meters. A unit
 * change first saves the current reading into mMValue and then refills the wheels in the new unit,
 * so the height carries across. The subtitle repeats the reading as text after each wheel change,
 * and OK reports meters plus the mode to the listener.
 */
package com.ralvenix.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvenix.running_common.R;
import com.ralvenix.utils.PlatformUtils;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Locale;

class HeightPickerDialog extends BasePickerDialog {

    protected HeightPickerDialog(final Context context) {
        this(context, 0);
    }

    protected HeightPickerDialog(final Context context, final AndroidPickers.PickerMode mode,
            final float from, final float to) {
        this(context, 0, mode, from, to);
    }

    protected HeightPickerDialog(final Context context, final int themeResId) {
        // The default range is 0.4 to 2.5 meters, which gives whole-meter wheel values 0 to 2 in
        // metric and 1 to 8 feet in imperial, since 2.5 m is 8.2 ft.
        this(context, themeResId, AndroidPickers.PickerMode.METRIC, 0.4f, 2.5f);
    }

    protected HeightPickerDialog(
            Context context, final int themeResId,
            final AndroidPickers.PickerMode mode, final float from, final float to) {
        super(context, themeResId);

        mMode = mode;
        mMTo = to;
        mMFrom = from;

        // Reassigns the parameter to the dialog's own context, so the inflation and strings below
        // use the context the base class set up with themeResId.
        context = getContext();

        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.weight_height_picker_dialog, null);
        setView(dialogView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        setTitle(PlatformUtils.tr("TUTORIAL_HEIGHT"));

        mHighPicker = (NumberPicker) dialogView.findViewById(R.id.high_value_picker);
        mLowPicker = (NumberPicker) dialogView.findViewById(R.id.low_value_picker);
        mUnitPicker = (NumberPicker) dialogView.findViewById(R.id.unit_picker);
        mSeparator = (TextView) dialogView.findViewById(R.id.separator);

        // mMValue must be taken while mMode still holds the old unit, because currentValueM reads
        // the wheels according to mMode; fillPicker then rebuilds the wheels in the new unit from
        // that saved height.
        mUnitPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // save metric value before reset
            mMValue = currentValueM();
            // The wheel index is used directly as a PickerMode ordinal, and mMode.ordinal() is
            // written back at the end of the constructor.
            mMode = AndroidPickers.PickerMode.values()[newVal];
            fillPicker();
            updateTitle();
        });

        mHighPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            updateTitle();
        });

        mLowPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            updateTitle();
        });

        // mMValue is still 0 here, so the wheels start from zero until setValue supplies a height;
        // the unit wheel is positioned only after fillPicker has given it its range.
        fillPicker();
        mUnitPicker.setValue(mMode.ordinal());
    }

    private void updateTitle() {
        if (mMode == AndroidPickers.PickerMode.METRIC) {
            // Rounds to whole centimeters, so 1.75 m shows as 175 cm; Locale.ENGLISH keeps ASCII
            // digits whatever the device locale.
            setSubtitle(String.format(Locale.ENGLISH, "%d %s",
                    Math.round(currentValueM() * 100),
                    PlatformUtils.tr("cm")));

        } else if (mMode == AndroidPickers.PickerMode.IMPERIAL) {
            // Prime and double prime marks follow feet and inches, so 1.75 m shows as 5′9″.
            Pair<Integer, Integer> pair = splitM2ft(currentValueM());
            setSubtitle(String.format(Locale.ENGLISH, "%d\u2032 %d\u2033", pair.first, pair.second));

        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The height is always reported in meters, and the mode tells the caller which unit the
        // user last chose.
        if (which == DialogInterface.BUTTON_POSITIVE && listener != null) {
            listener.onHeightSet(currentValueM(), mMode);
        }
        // Base handling runs after the listener for every button.
        super.onClick(dialog, which);
    }

    public void setListener(OnHeightSetListener listener) {
        this.listener = listener;
    }

    private void fillPicker() {
        // Guards only against a missing unit wheel; the other views are used without such a check.
        if (null == mUnitPicker) {
            return;
        }
        // The order of this array must match the PickerMode constant order, because the unit wheel
        // index and the mode ordinal are converted into each other.
        final String[] units = new String[]{
                PlatformUtils.tr("cm"),
                PlatformUtils.tr("feet")
        };
        mUnitPicker.setMinValue(0);
        mUnitPicker.setMaxValue(units.length - 1);
        mUnitPicker.setDisplayedValues(units);

        mSeparator.setVisibility(View.GONE);

        if (mMode == AndroidPickers.PickerMode.METRIC) {
            // The casts truncate the range ends, so a range of 0.4 to 2.5 m gives a high wheel
            // running from 0 to 2.
            mHighPicker.setMinValue((int) mMFrom);
            mHighPicker.setMaxValue((int) mMTo);
            mHighPicker.setFormatter(Integer::toString);

            mLowPicker.setMinValue(0);
            mLowPicker.setMaxValue(99);
            // Pads single digits so that 1.05 m reads as 1 and 05.
            mLowPicker.setFormatter(value -> {
                return value <= 9 ? "0" + value : Integer.toString(value);
            });
            // Splits the stored meters; for example, 1.75 gives high 1 and low round(0.75 * 100) =
            // 75.
            float h = mMValue;
            int high = (int) h;
            h = h - high;
            int low = Math.round(h * 100);

            setPicker(mHighPicker, mLowPicker, high, low);

        } else if (mMode == AndroidPickers.PickerMode.IMPERIAL) {
            // The range ends are converted to feet and then truncated: 0.4 m is 1.31 ft and 2.5 m
            // is 8.20 ft, giving 1 to 8 feet, while the low wheel holds inches 0 to 11.
            float from = m2ft(mMFrom);
            float to = m2ft(mMTo);

            mHighPicker.setMinValue((int) from);
            mHighPicker.setMaxValue((int) to);
            mHighPicker.setFormatter(value -> {
                return value + "\u2032";
            });

            mLowPicker.setMinValue(0);
            mLowPicker.setMaxValue(11);
            mLowPicker.setFormatter(value -> {
                return value + "\u2033";
            });

            // Uses the same rounding and carry as the subtitle, so the wheels and the title agree.
            Pair<Integer, Integer> pair = splitM2ft(mMValue);

            setPicker(mHighPicker, mLowPicker, pair.first, pair.second);
        }
    }

    /**
     * Meters to feet and rounded inches. For example, 1.75 m is 5.741 ft, which gives 5 and
     * round(0.741 * 12) = 9, that is 5′9″. Inches that round up to 12 carry into the feet, so
     * 1.82 m, 5.971 ft, gives 6′0″.
     */
    private Pair<Integer, Integer> splitM2ft(final float meters) {
        float h = m2ft(meters);
        int high = (int) h;
        h = h - high;
        int low = Math.round(h * 12);
        if (low == 12) {
            high++;
            low = 0;
        }
        return new Pair<>(high, low);
    }

    /**
     * Stores a height in meters and redraws the wheels and the subtitle; the current mode decides
     * how the height is shown.
     */
    public void setValue(final float value) {
        mMValue = value;
        fillPicker();
        updateTitle();
    }

    /**
     * Converts the wheels back to meters for the current mode; for example, 5′9″ is 5.75 ft, which
     * times 0.3048 is about 1.753 m. Any mode other than the two handled gives 0.
     */
    private float currentValueM() {
        if (mMode == AndroidPickers.PickerMode.METRIC) {
            int high = mHighPicker.getValue();
            int low = mLowPicker.getValue();
            return high + low / 100f;
        } else if (mMode == AndroidPickers.PickerMode.IMPERIAL) {
            int high = mHighPicker.getValue();
            int low = mLowPicker.getValue();
            float ft = high + low / 12f;
            return ft2m(ft);
        }
        return 0;
    }

    private static float ft2m(final float ft) {
        return ft * FT_IN_M;
    }

    private static float m2ft(final float m) {
        return m / FT_IN_M;
    }

    private OnHeightSetListener listener;

    private AndroidPickers.PickerMode mMode;

    private NumberPicker mHighPicker;
    private NumberPicker mLowPicker;
    private NumberPicker mUnitPicker;
    private TextView mSeparator;

    /**
     * Height in meters; it is refreshed from the wheels only on a unit change, so between setValue
     * calls it can lag behind what the wheels show.
     */
    private float mMValue;
    /**
     * Range ends in meters, fixed at construction and converted for each mode in fillPicker.
     */
    private float mMFrom;
    private float mMTo;

    /**
     * Meters in one foot; m2ft divides by it and ft2m multiplies by it.
     */
    private static final float FT_IN_M = 0.3048f;

    public interface OnHeightSetListener {
        /**
         * heightM is in meters whatever mode is shown.
         */
        void onHeightSet(float heightM, AndroidPickers.PickerMode mode);
    }
}
