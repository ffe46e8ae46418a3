/*
 * Lets the user set a head angle and a foot angle by holding buttons, and shows the angles
 * reported back. Pressing a button seeds a target from the last reported angle. It also starts a
 * handler loop that steps the target by one every 200 ms, within 0..60 for head and 0..32 for
 * foot. Releasing the button stops the loop and sends the target through MainActivity.sendPulse.
 * Reported angles arrive through updateAngleStatus, which stores them for the next press, updates
 * the text and pictures, and drives the progress overlays while isMemorySend is set. angleStatus
 * is the state shared by the touch listener and the loop, and a horizontal fling switches
 * MainActivity to fragment 0.
 */
package com.galrotec.blue.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrotec.blue.R;
import com.galrotec.blue.activity.MainActivity;
import com.galrotec.blue.util.App;
import com.galrotec.blue.util.Constants;
import com.galrotec.blue.util.RoundProgressBar;

/**
 * onCreateView must run before onActivityCreated and updateAngleStatus, since both use the views
 * and the App reference found there.
 */
public class AngleFragment extends Fragment {
    public static final String TAG = AngleFragment.class.getSimpleName();
    /**
     * Fling directions that the gesture listener hands to doResult.
     */
    public static final int RIGHT = 0;
    public static final int LEFT = 1;

    private Button btnHeadAngleUp;
    private Button btnHeadAngleDown;
    private Button btnFootAngleUp;
    private Button btnFootAngleDown;

    private TextView textHeadAngle;
    private TextView textFootAngle;
    private LinearLayout linearLayout;
    private ImageView ivBedHead;
    private ImageView ivBedFoot;
    private ImageView wHead;

    private ImageView wFoot;

    private RoundProgressBar headProgressBar;
    private RoundProgressBar footProgressBar;


    /**
     * Compared in updateAngleStatus with the reported angles; when both match while isMemorySend
     * is true, the memory overlays are hidden.
     */
    private int memoryHeadAngle;
    /**
     * Last angles reported through updateAngleStatus; each button press copies one into its
     * target, so stepping starts from the reported position.
     */
    private int realHeadAngle;
    private int memoryFootAngle;
    private int realFootAngle;
    /**
     * Angles built up while a button is held; the loop keeps head in 0..60 and foot in 0..32, the
     * same maxima given to the progress bars.
     */
    private int targetHeadAngle;
    private int targetFootAngle;
    /**
     * Selects the loop's action: 1 head up, 2 head down, 3 foot up, 4 foot down; 0, set on
     * release, matches no case.
     */
    private int angleStatus;
    /**
     * While true, updateAngleStatus draws reported progress against the memory angles; it is
     * cleared there when the move ends.
     */
    boolean isMemorySend = false;

    /**
     * A Handler built with no Looper binds to the looper of the constructing thread, which is
     * where the step loop's runs are delivered.
     */
    private final Handler handler = new Handler();
    private Runnable runnable;
    private GestureDetector gestureDetector;
    private MainActivity mainActivity;
    App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.angle, container, false);
        // Button button conversion
        btnHeadAngleUp = view.findViewById(R.id.btnHeadAngleUp);
        btnHeadAngleDown = view.findViewById(R.id.btnHeadAngleDown);
        btnFootAngleUp = view.findViewById(R.id.btnFootAngleUp);
        btnFootAngleDown = view.findViewById(R.id.btnFootAngleDown);
        textHeadAngle = view.findViewById(R.id.textHeadAngle);
        textFootAngle = view.findViewById(R.id.textFootAngle);
        linearLayout = view.findViewById(R.id.angle);
        ivBedHead = view.findViewById(R.id.ivBedHead);
        ivBedFoot = view.findViewById(R.id.ivBedFoot);

        wHead = view.findViewById(R.id.wHead);
        wFoot = view.findViewById(R.id.wFoot);
        headProgressBar = view.findViewById(R.id.headProgressBar);
        footProgressBar = view.findViewById(R.id.footProgressBar);

        // These maxima equal the limits the loop puts on the targets, so a full bar means the top
        // of the range.
        headProgressBar.setMax(60);
        footProgressBar.setMax(32);
        // The bars and their companion images stay hidden until a button press or a memory update
        // shows them.
        headProgressBar.setVisibility(View.GONE);
        footProgressBar.setVisibility(View.GONE);

        wHead.setVisibility(View.GONE);
        wFoot.setVisibility(View.GONE);

        // The application object supplies the feedback, BLE and auto-connect settings read on
        // every touch.
        globalVariables = (App) getActivity().getApplication();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Button button binding event listener, Touch
        ButtonListener listenr = new ButtonListener();
        // One listener instance serves all four buttons and tells them apart by view id.
        Button[] buttons = new Button[]{
                btnHeadAngleUp, btnHeadAngleDown, btnFootAngleUp, btnFootAngleDown
        };
        for (Button button : buttons) {
            button.setOnTouchListener(listenr);
        }
        // The cast assumes the host is MainActivity; the listener, the loop's release path and
        // doResult all call into it.
        mainActivity = (MainActivity) getActivity();

        // Gesture setOnTouchListener
        gestureDetector = new GestureDetector(onGestureListener);
        // Returning true claims every touch on the layout, so the detector gets the full
        // down-move-up sequence that onFling needs.
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                Log.d(TAG, "gestureDetector onTouch");
                gestureDetector.onTouchEvent(arg1);
                return true;
            }
        });

        // Steps the target angle by one every 200 ms while a button is held
        runnable = new Runnable() {
            // Re-posts itself at the end of each run, so it keeps going until a release calls
            // removeCallbacks; each step sets both the bar's fill and its number.
            public void run() {
                switch (angleStatus) {
                    case 1:
                        // At the limit nothing changes, but the loop keeps re-posting until
                        // release.
                        if (60 > targetHeadAngle) {
                            ++targetHeadAngle;
                            headProgressBar.setProgress(targetHeadAngle);
                            headProgressBar.setText(targetHeadAngle);
                        }

                        break;
                    case 2:
                        if (targetHeadAngle > 0) {
                            --targetHeadAngle;
                            headProgressBar.setProgress(targetHeadAngle);
                            headProgressBar.setText(targetHeadAngle);
                        }
                        break;
                    case 3:
                        // Foot stops at 32, matching footProgressBar's max.
                        if (32 > targetFootAngle) {
                            ++targetFootAngle;
                            footProgressBar.setProgress(targetFootAngle);
                            footProgressBar.setText(targetFootAngle);
                        }

                        break;
                    case 4:
                        if (targetFootAngle > 0) {
                            --targetFootAngle;
                            footProgressBar.setProgress(targetFootAngle);
                            footProgressBar.setText(targetFootAngle);
                        }
                    default:
                        break;
                }
                handler.postDelayed(this, 200);
            }
        };
    }

    /**
     * DOWN starts a step loop and UP or CANCEL stops it and sends the reached target; returning
     * true on every path keeps the rest of the gesture coming to this listener.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The menu button acts only on release, moving the activity to fragment 1.
            if (v.getId() == R.id.btnMenu) {
                if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    mainActivity.goToFragment(1);
                }
            } else {
                // Read on each event, so a change to the feedback setting takes effect on the next
                // press.
                boolean isFeedBack = globalVariables.isFeedBack();
                if (globalVariables.isBle()) {
                    // 确认当前是否处于蓝牙查询中
                    if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying
                            && MotionEvent.ACTION_UP != event.getAction()) {
                        return true;
                    }
                    // When enabled, auto connect is attempted on each press; the connection check
                    // below still runs in the same event.
                    if (MotionEvent.ACTION_DOWN == event.getAction() && globalVariables.isAutoConnect()) {
                        mainActivity.autoConnectedBluetooth();
                    }
                    // ble 模式,进行连接判断处理
                    if ((!mainActivity.ismConnected() || !mainActivity.isInit()) && MotionEvent.ACTION_UP != event.getAction()) {
                        mainActivity.showRemoteMessage(R.string.noDevice);
                        return true;
                    }
                }
                switch (v.getId()) {
                    case R.id.btnHeadAngleUp:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            // The head target is converted by Constants and sent with 0x8000
                            // (32768) as the foot argument; the foot buttons pass the same fixed
                            // value as the head argument.
                            mainActivity.sendPulse(Constants.headPulseAccordingToAngle(targetHeadAngle), Long.parseLong("8000", 16));

                            // The loop is removed before the bar is hidden, so no further step
                            // changes the target after it was sent.
                            handler.removeCallbacks(runnable);
                            angleStatus = 0;
                            headProgressBar.setVisibility(View.GONE);
                            wHead.setVisibility(View.GONE);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {

                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }

                            // With 20 reported, the immediate first run shows 21 and each later
                            // 200 ms tick adds one, up to 60.
                            targetHeadAngle = realHeadAngle;

                            headProgressBar.setVisibility(View.VISIBLE);
                            wHead.setVisibility(View.VISIBLE);

                            angleStatus = 1;
                            // A delay of 0 runs the first step on the next pass of the message
                            // loop rather than after 200 ms.
                            handler.postDelayed(runnable, 0);
                        }
                        break;
                    case R.id.btnHeadAngleDown:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {

                            // Same send as the up button; only the reached target differs between
                            // the two.
                            mainActivity.sendPulse(Constants.headPulseAccordingToAngle(targetHeadAngle), Long.parseLong("8000", 16));

                            handler.removeCallbacks(runnable);
                            angleStatus = 0;
                            headProgressBar.setVisibility(View.GONE);
                            wHead.setVisibility(View.GONE);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {

                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }

                            // With 3 reported, the runs show 2, 1, 0 and then hold at 0 until
                            // release.
                            targetHeadAngle = realHeadAngle;

                            headProgressBar.setVisibility(View.VISIBLE);
                            wHead.setVisibility(View.VISIBLE);
                            angleStatus = 2;
                            handler.postDelayed(runnable, 0);
                        }

                        break;
                    case R.id.btnFootAngleUp:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {

                            // The foot target is converted by Constants, and 0x8000 fills the head
                            // argument.
                            mainActivity.sendPulse(Long.parseLong("8000", 16), Constants.footPulseAccordingToAngle(targetFootAngle));

                            handler.removeCallbacks(runnable);
                            angleStatus = 0;
                            footProgressBar.setVisibility(View.GONE);
                            wFoot.setVisibility(View.GONE);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }

                            // Foot stepping starts from the last reported foot angle, as head
                            // stepping does.
                            targetFootAngle = realFootAngle;
                            footProgressBar.setVisibility(View.VISIBLE);
                            wFoot.setVisibility(View.VISIBLE);
                            angleStatus = 3;
                            handler.postDelayed(runnable, 0);
                        }
                        break;
                    case R.id.btnFootAngleDown:
                        if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {

                            mainActivity.sendPulse(Long.parseLong("8000", 16), Constants.footPulseAccordingToAngle(targetFootAngle));

                            handler.removeCallbacks(runnable);
                            angleStatus = 0;
                            footProgressBar.setVisibility(View.GONE);
                            wFoot.setVisibility(View.GONE);
                        } else if (MotionEvent.ACTION_DOWN == event.getAction()) {

                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // With 5 reported, the runs show 4, 3 and so on down to 0.
                            targetFootAngle = realFootAngle;
                            footProgressBar.setVisibility(View.VISIBLE);
                            wFoot.setVisibility(View.VISIBLE);
                            angleStatus = 4;
                            handler.postDelayed(runnable, 0);
                        }
                        break;
                    default:
                        break;
                }
            }

            return true;
        }
    }

    /**
     * Both directions lead to fragment 0, and any other value is ignored.
     */
    public void doResult(int action) {
        switch (action) {
            case RIGHT:
                Log.d(TAG, "RIGHT");
                mainActivity.goToFragment(0);
                break;
            case LEFT:
                Log.d(TAG, "LEFT");
                mainActivity.goToFragment(0);
                break;
            default:
                break;
        }
    }

    /**
     * Only the sign of the horizontal travel matters: velocities and vertical movement are
     * ignored, and equal start and end X does nothing.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            final float diff = e2.getX() - e1.getX();
            if (diff > 0) {
                doResult(RIGHT);
            } else if (diff < 0) {
                doResult(LEFT);
            }
            return true;
        }
    };


    /**
     * Stores the reported angles as the real ones, refreshes the text and pictures, then handles
     * the memory overlays; temFlag and alarmFlag are only tested for both being zero.
     */
    public void updateAngleStatus(int headAngle, int footAngle, int temFlag, int alarmFlag) {
        realHeadAngle = headAngle;
        realFootAngle = footAngle;

        // The text shows the raw reported value even when it falls outside the picture ranges
        // below.
        textHeadAngle.setText(String.valueOf(headAngle) + "°");
        textFootAngle.setText(String.valueOf(footAngle) + "°");

        // Head uses 5-degree steps: 0..4 gives frame 0 up to 55..59 giving frame 11, and exactly
        // 60 gives frame 12; for example 37 gives iv_bed_head7. Negative values or values above 60
        // leave the picture unchanged.
        if (realHeadAngle >= 0 && 5 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head0);
        } else if (5 <= realHeadAngle && 10 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head1);
        } else if (10 <= realHeadAngle && 15 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head2);
        } else if (15 <= realHeadAngle && 20 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head3);
        } else if (20 <= realHeadAngle && 25 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head4);
        } else if (25 <= realHeadAngle && 30 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head5);
        } else if (30 <= realHeadAngle && 35 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head6);
        } else if (35 <= realHeadAngle && 40 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head7);
        } else if (40 <= realHeadAngle && 45 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head8);
        } else if (45 <= realHeadAngle && 50 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head9);
        } else if (50 <= realHeadAngle && 55 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head10);
        } else if (55 <= realHeadAngle && 60 > realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head11);
        } else if (60 == realHeadAngle) {
            ivBedHead.setImageResource(R.drawable.iv_bed_head12);
        }

        // Foot uses the same 5-degree steps up to 44, with exactly 45 as frame 9; for example 33
        // gives iv_bed_foot6, and values outside 0..45 leave the picture unchanged.
        if (realFootAngle >= 0 && 5 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot0);

        } else if (5 <= realFootAngle && 10 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot1);

        } else if (10 <= realFootAngle && 15 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot2);

        } else if (15 <= realFootAngle && 20 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot3);

        } else if (20 <= realFootAngle && 25 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot4);

        } else if (25 <= realFootAngle && 30 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot5);

        } else if (30 <= realFootAngle && 35 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot6);

        } else if (35 <= realFootAngle && 40 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot7);

        } else if (40 <= realFootAngle && 45 > realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot8);

        } else if (45 == realFootAngle) {
            ivBedFoot.setImageResource(R.drawable.iv_bed_foot9);
        }

        // A memory move ends when both reported angles equal the memory angles; this check runs
        // first, so the block below is skipped in that update.
        if (memoryHeadAngle == realHeadAngle && memoryFootAngle == realFootAngle && isMemorySend) {
            isMemorySend = false;
            headProgressBar.setVisibility(View.GONE);
            footProgressBar.setVisibility(View.GONE);
            wHead.setVisibility(View.GONE);
            wFoot.setVisibility(View.GONE);
        }
        if (isMemorySend) {
            // Bars fill with the reported angle but show the memory angle as text; a reported head
            // of 20 moving toward 45 draws 20 of 60 and reads 45.
            headProgressBar.setProgress(realHeadAngle);
            headProgressBar.setText(memoryHeadAngle);
            footProgressBar.setProgress(realFootAngle);
            footProgressBar.setText(memoryFootAngle);

            // Both flags at zero also end the move and hide the overlays; any other combination
            // keeps all four views shown.
            if (0 == temFlag && 0 == alarmFlag) {
                isMemorySend = false;
                headProgressBar.setVisibility(View.GONE);
                footProgressBar.setVisibility(View.GONE);
                wHead.setVisibility(View.GONE);
                wFoot.setVisibility(View.GONE);
            } else {
                headProgressBar.setVisibility(View.VISIBLE);
                footProgressBar.setVisibility(View.VISIBLE);
                wHead.setVisibility(View.VISIBLE);
                wFoot.setVisibility(View.VISIBLE);
            }
        }
    }


}
