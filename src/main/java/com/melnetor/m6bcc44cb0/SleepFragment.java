/*
 * Lets the user pick hours and minutes for a sleep timer, hands the duration to ConfigSingleton,
 * and shows a countdown of the time left. ConfigSingleton holds the timer that outlives this view.
 * This fragment's CountDownTimer only drives the on-screen text and is rebuilt from
 * getCountDownRemains each time the view is created. The button label doubles as state: "Start"
 * goes with the pickers showing, "Stop" with the countdown showing.
 */
package com.melnetor.m6bcc44cb0;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View v;
    CountDownTimer countDownTimer;
    NumberPicker hours, minutes;
    TextView hourText, minuteText;
    TextView sleepTimer;
    Button timerBtn;
    ConfigSingleton config;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);
        // Hours run 0 to 23 and minutes 0 to 59 without wrapping, so the longest timer is 23:59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        //check if there is already a countdown timer set or and start timer
        if(config.getCountDownTimer() != null){
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is set only by hidePickers and showPickers, so it tells which state
                // the view is in.
                if ("Stop".equals(timerBtn.getText().toString())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // For example, 1 hour 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms.
                    // The same total is used for the display timer.
                    config.setCountDownTimer((TimeUnit.HOURS.toMillis(hours.getValue())+TimeUnit.MINUTES.toMillis(minutes.getValue())),getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue())+TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });
        return v;

    }

    private void startTimer(long time){
        // Ticks once a second to refresh the h:m:s text.
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                // Subtracts whole hours from the minutes and whole minutes from the seconds:
                // 3,725,000 ms gives 01:02:05.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Only the display resets here; ConfigSingleton is not called on finish.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        // the display timer only ticks into this view; onCreateView starts another from the time left
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Sets the "Stop" label that the click handler checks, and swaps the pickers for the countdown
     * text.
     */
    private void hidePickers(){
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the "Start" label and shows the pickers again in place of the countdown.
     */
    private void showPickers(){
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Only informs; the OK button closes the dialog and does nothing else.
     */
    public void showMsg() {
        AlertDialog.Builder adb=new AlertDialog.Builder(getContext());
        adb.setTitle("Sleep Timer Set");
        adb.setMessage("Your sleep timer has been set.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog alert = adb.create();
        alert.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
