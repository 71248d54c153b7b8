package com.zennerex.check.ui.view.pickaddress;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zennerex.check.R;
import com.zennerex.check.ui.view.pickaddress.wheel.widget.adapters.NumericWheelAdapter;
import com.zennerex.check.ui.view.pickaddress.wheel.widget.views.OnWheelChangedListener;
import com.zennerex.check.ui.view.pickaddress.wheel.widget.views.WheelView;

import java.util.Calendar;

/**
 * 日期选择: three wheels (year, month, day) starting on today; the days follow the month and leap
 * years. The confirm button hands the date to the listener as year "2018", month "03", day "7";
 * the callers dismiss the dialog themselves.
 */
public class DatePickerDialog extends Dialog {

    private static final int START_YEAR = 1900;

    private final WheelView yearWheel;
    private final WheelView monthWheel;
    private final WheelView dayWheel;
    private OnDatePickListener datePickListener;

    public DatePickerDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_dialog);
        yearWheel = findViewById(R.id.wheel_year_date);
        monthWheel = findViewById(R.id.wheel_month_date);
        dayWheel = findViewById(R.id.wheel_day_date);

        Calendar today = Calendar.getInstance();
        yearWheel.setViewAdapter(new NumericWheelAdapter(context, START_YEAR,
                today.get(Calendar.YEAR) + 10, "%d年"));
        yearWheel.setCurrentItem(today.get(Calendar.YEAR) - START_YEAR);
        monthWheel.setViewAdapter(new NumericWheelAdapter(context, 1, 12, "%02d月"));
        monthWheel.setCurrentItem(today.get(Calendar.MONTH));
        updateDays();
        dayWheel.setCurrentItem(today.get(Calendar.DAY_OF_MONTH) - 1);

        OnWheelChangedListener dateChanged = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        yearWheel.addChangingListener(dateChanged);
        monthWheel.addChangingListener(dateChanged);

        findViewById(R.id.tv_cancel_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tv_confirm_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datePickListener != null) {
                    datePickListener.onClick(String.valueOf(getYear()),
                            String.format("%02d", monthWheel.getCurrentItem() + 1),
                            String.valueOf(dayWheel.getCurrentItem() + 1));
                }
            }
        });
    }

    /**
     * Mode 0 (the callers' only mode) shows the picker at the bottom of the screen across its width.
     */
    public void setDialogMode(int mode) {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setDatePickListener(OnDatePickListener datePickListener) {
        this.datePickListener = datePickListener;
    }

    private int getYear() {
        return START_YEAR + yearWheel.getCurrentItem();
    }

    /** Gives the day wheel as many days as the chosen month has in the chosen year. */
    private void updateDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(getYear(), monthWheel.getCurrentItem(), 1);
        dayWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 1,
                month.getActualMaximum(Calendar.DAY_OF_MONTH), "%d日"));
    }

    public interface OnDatePickListener {
        void onClick(String year, String month, String day);
    }
}
