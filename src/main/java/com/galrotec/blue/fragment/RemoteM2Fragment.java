/*
 * Turns touches on a bed-remote screen into key codes for the hosting MainActivity, and turns
 * horizontal flings on the screen background into a screen change. onCreateView inflates the
 * layout, looks up every view and hides the timer icon. onActivityCreated then gives all seventeen
 * buttons one shared ButtonListener, caches the activity and installs the swipe detector, so the
 * listener and doResult rely on that second step having run. Each touch first passes a connection
 * gate that depends on whether the App settings select BLE or classic mode. The button then either
 * holds a continuous key code from press to release or sends one message on release. Callers use
 * the public updateTimerStatus to set the timer icon from a status byte.
 */
package com.galrotec.blue.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galrotec.blue.R;
import com.galrotec.blue.activity.MainActivity;
import com.galrotec.blue.util.App;

public class RemoteM2Fragment extends Fragment{
    /**
     * Log tag for the swipe and gesture log lines, taken from the class name.
     */
    public static final String TAG = RemoteM2Fragment.class.getSimpleName();

    // buttons
    private ImageButton btnHeadUp, btnHeadDown, btnFootUp, btnFootDown, btnZg, btnFlat,
            btnLevel, btnMasHeadAdd, btnMasHeadAdd2, btnMasFootAdd, btnMasFootAdd2,btnAntiSnore,
            btnTv, btnLight, btnTiltUp, btnTiltDown, btnReset;

    // miscellaneous
    private MainActivity mainActivity;
    /**
     * Created in onActivityCreated and fed only the touches that reach linearLayout, so it is null
     * until that method runs.
     */
    private GestureDetector gestureDetector;
    /**
     * Root container of the remote layout; its touch listener is the only path into the swipe
     * detector.
     */
    private LinearLayout linearLayout;
    /**
     * Application object cast to App and read on every touch for the BLE, auto-connect and
     * feedback flags. It is set in onCreateView, so it exists before any listener can fire.
     */
    App globalVariables;
    /**
     * Timer status icon; onCreateView hides it and only updateTimerStatus shows it again.
     */
    private ImageView ivTimer;

    // swipe settings
    public static final int RIGHT = 0;
    /**
     * Action codes for doResult; the fling listener picks one from the sign of the horizontal
     * movement.
     */
    public static final int LEFT = 1;

    // swipe listener
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Direction comes only from the sign of the horizontal distance between the down event
            // and the fling end; vertical movement and both velocities are ignored. Example: down
            // at x=300 and end at x=120 gives dx=-180, so LEFT. A dx of exactly 0 calls nothing.
            float dx = e2.getX() - e1.getX();

            if (dx > 0) { // Right
                doResult(RIGHT);
            } else if (dx < 0) { // Left
                doResult(LEFT);
            }

            // Reports the fling as handled even when dx was 0 and doResult was not called.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.remote_m2, container, false);

        ivTimer = view.findViewById(R.id.ivTimer);

        // swipe layout
        linearLayout = view.findViewById(R.id.remote);

        // buttons
        btnHeadUp = view.findViewById(R.id.btnHeadUp);
        btnHeadDown = view.findViewById(R.id.btnHeadDown);

        btnFootUp = view.findViewById(R.id.btnFootUp);
        btnFootDown = view.findViewById(R.id.btnFootDown);

        btnZg = view.findViewById(R.id.btnZg);
        btnFlat = view.findViewById(R.id.btnFlat);
        btnLevel = view.findViewById(R.id.btnLevel);

        btnMasHeadAdd = view.findViewById(R.id.btnMasHeadAdd);
        btnMasHeadAdd2 = view.findViewById(R.id.btnMasHeadAdd2);
        btnMasFootAdd = view.findViewById(R.id.btnMasFootAdd);
        btnMasFootAdd2 = view.findViewById(R.id.btnMasFootAdd2);

        btnAntiSnore = view.findViewById(R.id.btnAntiSnore);

        btnTv = view.findViewById(R.id.btnTv);
        btnLight = view.findViewById(R.id.btnLight);

        btnTiltDown = view.findViewById(R.id.btnTiltDown);
        btnTiltUp = view.findViewById(R.id.btnTiltUp);
        btnReset = view.findViewById(R.id.btnReset);

        // The cast throws ClassCastException if the application object is not an App.
        globalVariables = (App) getActivity().getApplication();
        ivTimer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so every button field and linearLayout are already set here.
        // Buttons have no touch listener before this method.
        super.onActivityCreated(savedInstanceState);

        // button listener
        ButtonListener listenr = new ButtonListener();
        btnHeadUp.setOnTouchListener(listenr);
        btnHeadDown.setOnTouchListener(listenr);
        btnZg.setOnTouchListener(listenr);
        btnFlat.setOnTouchListener(listenr);
        btnFootDown.setOnTouchListener(listenr);
        btnFootUp.setOnTouchListener(listenr);
        btnTv.setOnTouchListener(listenr);
        btnTiltDown.setOnTouchListener(listenr);
        btnLight.setOnTouchListener(listenr);
        btnReset.setOnTouchListener(listenr);
        btnMasHeadAdd.setOnTouchListener(listenr);
        btnMasHeadAdd2.setOnTouchListener(listenr);
        btnMasFootAdd.setOnTouchListener(listenr);
        btnMasFootAdd2.setOnTouchListener(listenr);
        btnAntiSnore.setOnTouchListener(listenr);
        btnTiltUp.setOnTouchListener(listenr);
        btnLevel.setOnTouchListener(listenr);

        // Cached for doResult and ButtonListener, which both use it without a null check.
        mainActivity = (MainActivity) getActivity();

        // >>> Swipe listener
        gestureDetector = new GestureDetector(onGestureListener);

        // Returns true for every event, including ACTION_DOWN, so this view keeps receiving the
        // MOVE and UP events of the same gesture; GestureDetector needs the whole sequence to
        // detect a fling. Touches that start on a button go to ButtonListener, which also consumes
        // them, so a swipe can only start on the free layout area.
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.d(TAG, "gestureDetector onTouch");
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // <<< Swipe listener
    }

    // >>> Swipe
    public void doResult(int action) {
        // Both directions call goToFragment(7), and only in BLE mode; in classic mode a swipe is
        // just logged. Any other action value matches no case and does nothing.
        switch (action) {
            case RIGHT:
                Log.d(TAG, "RIGHT");
                if (globalVariables.isBle()) {
                    mainActivity.goToFragment(7);
                }
                break;
            case LEFT:
                Log.d(TAG, "LEFT");
                if (globalVariables.isBle()) {
                    mainActivity.goToFragment(7);
                }
                break;
        }
    }
    // <<< Swipe

    // >>> Update timer
    public void updateTimerStatus(byte data) {
        // Values 0x01 to 0x03 show the icon with the 10, 20 or 30 minute drawable. -1 hides it,
        // and any other value leaves the icon as it was. Example: 0x02 makes the icon visible with
        // ic_timer_20min.
        switch (data) {
            case 0x01:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case 0x02:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case 0x03:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;
            // As a signed byte, -1 is the bit pattern 0xFF, so a raw 0xFF status lands in this
            // case.
            case -1:
                ivTimer.setVisibility(View.GONE);
                break;
        }
    }
    // <<< Update timer

    // >>> Listener
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // Read once per event but used only on ACTION_DOWN, to decide whether to vibrate.
            final boolean isFeedBack = globalVariables.isFeedBack();
            if (globalVariables.isBle()) {
                if (mainActivity.getmBluetoothLeService() != null) {
                    // While the BLE service is discovering, every touch but a release is consumed
                    // and nothing is sent.
                    if (mainActivity.getmBluetoothLeService().isDiscoverying && event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                }
                // On a press, auto-connect, if enabled, is started before the connection check
                // below. If the link is not yet connected and initialised, the check still refuses
                // the press that started it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (globalVariables.isAutoConnect()){
                        mainActivity.autoConnectedBluetooth();
                    }
                }
                // Release events skip this refusal, so lifting a finger still reaches the switch
                // and issues buttonUp or sendSingleMessage while the link is down. Every other
                // event shows the no-device message and stops, including each ACTION_MOVE of a
                // held finger.
                if (!(mainActivity.ismConnected() && mainActivity.isInit()) && event.getAction() != MotionEvent.ACTION_UP) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            } else {
                // Classic mode has no discovery check; auto-connect on press works the same way as
                // in BLE mode.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (globalVariables.isAutoConnect()){
                        mainActivity.autoConnectedBluetooth();
                    }
                }
                // Unlike the BLE branch, this blocks every action, release included, while
                // getBtConnect is false, so buttonUp is never issued from here while disconnected.
                if (!mainActivity.getBtConnect()){
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }
            // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL are acted on below; MOVE and other
            // actions fall through every branch and are only consumed. CANCEL is handled like UP,
            // so a press taken over by a parent view still restores the image and ends the key.
            switch (v.getId()) {
                case R.id.btnLight: // 灯
                    // Press-and-hold pattern, shared by Light, Tv, the head, foot and tilt keys
                    // and Reset: on press the code is stored with setContinueKeyCode and the
                    // btn_off image is shown; on release or cancel, buttonUp ends it and the image
                    // is cleared. The order matters: buttonUp assumes a code was stored on the
                    // preceding press.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnLight.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));
                        btnLight.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnTv: // 电视
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnTv.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                        btnTv.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnMasHeadAdd: // 头部马达
                    // Mode-dependent pattern, shared by MasHeadAdd2, MasFootAdd, MasFootAdd2, Flat
                    // and Zg. In BLE mode nothing is sent on press and the code goes out once
                    // through sendSingleMessage on release. In classic mode the same code is held
                    // from press to release, like the keys above.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                        btnMasHeadAdd.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                        btnMasHeadAdd.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnHeadUp: // 头部按钮上
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnHeadUp.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                        btnHeadUp.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnHeadDown:// 头部按钮下
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnHeadDown.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                        btnHeadDown.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnLevel: // 平衡
                    // Level sends one message on release in both modes; the press only vibrates
                    // and swaps the image. Because cancel counts as release, a cancelled touch
                    // still sends the message.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                        btnLevel.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        btnLevel.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnFlat: // 平躺
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // Flat follows the mode-dependent pattern described at the head-massage
                        // case.
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                        btnFlat.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }
                        btnFlat.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnReset: // 复位
                    // Unlike Flat, Reset holds its code from press to release in both modes.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnReset.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                        btnReset.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnMasFootAdd://脚部马达
                    // Same mode-dependent split as the head-massage case, with the foot code.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {

                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                        btnMasFootAdd.setImageResource(R.color.clear);

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                        btnMasFootAdd.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnFootUp: // 脚按钮上
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnFootUp.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                        btnFootUp.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnFootDown: // 脚部按钮下
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnFootDown.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                        btnFootDown.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnTiltUp: // 倾斜上
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnTiltUp.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                        btnTiltUp.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnTiltDown: // 倾斜下
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        btnTiltDown.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                        btnTiltDown.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnZg: // 智管
                    // Same mode-dependent split as the massage cases, with its own code.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                        btnZg.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                        btnZg.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Second head-massage button; it sends the same code under the same rules as
                // btnMasHeadAdd, so the two behave identically apart from which image is swapped.
                case R.id.btnMasHeadAdd2: // 头部马达
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                        btnMasHeadAdd2.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                        btnMasHeadAdd2.setImageResource(R.drawable.btn_off);
                    }
                    break;
                case R.id.btnAntiSnore: // 防鼾
                    // AntiSnore works like Level: nothing is sent on press and one message is sent
                    // on release or cancel, in both modes.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.sendSingleMessage(Long.parseLong("00008000", 16));
                        btnAntiSnore.setImageResource(R.color.clear);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        btnAntiSnore.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // Second foot-massage button; it mirrors btnMasFootAdd with the same code and mode
                // rules.
                case R.id.btnMasFootAdd2://脚部马达
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {

                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                        btnMasFootAdd2.setImageResource(R.color.clear);

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                        btnMasFootAdd2.setImageResource(R.drawable.btn_off);
                    }
                    break;
                // A registered view whose id has no case here still has its touches consumed, with
                // no action.
                default:
                    break;
            }
            // Every event is consumed, so the buttons' own press and click handling never runs.
            // The pressed look comes only from the setImageResource calls above.
            return true;
        }
    }
    // <<< Listener
}
