/*
 * Shows a draggable overlay window, kept alive by a started service, that displays a stored
 * paybill (or business name), account (or reference) and amount, and copies each value to the
 * clipboard when its row is tapped. onCreate inflates the layout, adds it to the window manager
 * and wires up clicks and dragging. onStartCommand fills the texts from MySession on each start,
 * and onClick copies those same session values. The inflated view, the window manager and the
 * session are all set in onCreate, and the other callbacks rely on them.
 */
package com.lorlavo.aminika.utils.flotingAction;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavo.aminika.R;
import com.lorlavo.aminika.utils.MySession;

public class FloatingViewPayMent extends Service implements View.OnClickListener {

    private WindowManager mWindowManager;
    private View mFloatingView, collapsedView;

    MySession session;
    @Override
    public void onCreate() {
        super.onCreate();

        //Inflate the floating view layout we created
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);
        session = new MySession(this);
        Toast.makeText(this, "am openiong slow", Toast.LENGTH_LONG).show();

        //Add the view to the window.
        final int LAYOUT_FLAG;
        // Android O and later reject TYPE_PHONE for app overlays, so the window type is chosen by
        // API level. Either type needs the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE leaves key input and focus with the window below, so the overlay does
        // not block typing in the app underneath.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view is added once per service instance, and onDestroy removes it.
        mWindowManager.addView(mFloatingView, windowParams);

        collapsedView = mFloatingView.findViewById(R.id.layoutCollapsed);

        //Initialize the close button.
        View closeButton = mFloatingView.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(this);

        mFloatingView.findViewById(R.id.copy_layout_paybill).setOnClickListener(this);
        mFloatingView.findViewById(R.id.copy_layout_account).setOnClickListener(this);
        mFloatingView.findViewById(R.id.copy_layout_amount).setOnClickListener(this);


        //Drag and move floating view using user's touch action.
        mFloatingView.findViewById(R.id.relativeLayoutParent).setOnTouchListener(new View.OnTouchListener() {

            // These hold the window position and the touch point at ACTION_DOWN, which every later
            // move is measured from.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        initialX = windowParams.x;
                        initialY = windowParams.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Returning true on down claims the gesture, so the following move events
                        // are delivered here.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        windowParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        windowParams.y = initialY + (int) (event.getRawY() - initialTouchY);


                        //Update the layout with new X & Y coordinates
                        mWindowManager.updateViewLayout(mFloatingView, windowParams);
                        return true;
                }
                // Other actions, such as ACTION_UP, are not consumed.
                return false;
            }
        });

    }

    /**
     * Runs on every start, also while the overlay is already up, so the texts always show the
     * values just stored (the ones the copy buttons copy).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TextView cp_paybill = mFloatingView.findViewById(R.id.copy_paybill);
        cp_paybill.setText("PayBill No. "+session.retrieveSession("paybill"));

        TextView cp_acc = mFloatingView.findViewById(R.id.copy_account);
        cp_acc.setText("Account No. "+session.retrieveSession("account"));

        TextView cp_amount = mFloatingView.findViewById(R.id.copy_amount);
        cp_amount.setText("Amount KES. "+session.retrieveSession("amount"));

        // For the AIRTEL channel the same stored paybill and account values are shown under
        // different labels, while the amount line keeps its label.
        if (session.retrieveSession("channel").equals("AIRTEL")){
            cp_paybill.setText("Business Name. "+session.retrieveSession("paybill"));
            cp_acc.setText("Reference. "+session.retrieveSession("account"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This removes the overlay added in onCreate, whether the service stops through the close
        // button or some other way.
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonClose:
                //stop the service; the view is removed from the window in onDestroy
                stopSelf();
                break;


            case R.id.copy_layout_paybill:
                // Each row copies the bare session value without the label shown in the overlay,
                // for example the paybill number alone rather than "PayBill No. " followed by it.
                copyToClip("copied...", ""+session.retrieveSession("paybill"));
                Toast.makeText(this, "copied paybill number "+session.retrieveSession("paybill"), Toast.LENGTH_LONG).show();
                break;

            case R.id.copy_layout_account:
                copyToClip("copied...", ""+session.retrieveSession("account"));
                Toast.makeText(this, "copied account number "+session.retrieveSession("account"), Toast.LENGTH_LONG).show();
                break;

            case R.id.copy_layout_amount:
                copyToClip("copied...", ""+session.retrieveSession("amount"));
                Toast.makeText(this, "copied amount "+session.retrieveSession("amount"), Toast.LENGTH_LONG).show();
                break;
        }

    }

    /**
     * This replaces the primary clip with a plain-text clip. The label is only the clip's
     * description, not part of the copied text.
     */
    private void copyToClip(String lable, String text){
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(lable, text);
        clipboardManager.setPrimaryClip(clip);
    }
}
