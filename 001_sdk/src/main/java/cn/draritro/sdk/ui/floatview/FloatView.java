/*
 * Shows a floating ball in the activity's window that snaps to the left or right screen edge, dims
 * and then tucks into a half icon when idle, and opens a popup menu or a single entry when tapped.
 * The constructor works out sizes, loads the drawables, builds window parameters from the given
 * position or the saved one, builds the views and adds itself to the window manager as GONE, so
 * show() must be called before anything appears. Idle Timer tasks post messages 1 and 2 to a
 * main-thread Handler, which does all view and window updates. Touches cancel the timers, and a
 * release snaps the ball to an edge. destroy() saves x and y to prefs, and initWindowParams reads
 * them back on the next construction.
 */
package cn.draritro.sdk.ui.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.WebviewPageActivity;
import cn.draritro.sdk.entry.EntryItem;
import cn.draritro.sdk.ui.CustomImageView;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.DeviceInfo;
import cn.draritro.sdk.util.PrefsUtil;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.SoundPlayer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatView extends FrameLayout
        implements View.OnTouchListener
{
    private Drawable iconHideRight;
    private Drawable iconHideLeft;
    private Drawable iconTouch;
    private Drawable iconDefault;
    private Drawable iconDefaultHalf;
    private AnimationDrawable fullAnim;
    private AnimationDrawable hideLeftAnim; //左半边隐藏动画
    private AnimationDrawable hideRightAnim;    //右半边隐藏动画
    private Drawable dotRedTrans;   //透明的红点
    private Drawable dotRed;    //红点
    /**
     * Set as a pair by loadDrawables (0.7 and 1.0) or loadAnimations (1.0 and 1.0); touchAlpha is
     * used while pressed or in the full state, normalAlpha when dimmed or tucked.
     */
    private float touchAlpha;
    private float normalAlpha;
    private Context context;
    private Activity activity;
    private RootLayout rootLayout;
    private FrameLayout container;
    private CustomImageView iconView;
    private ImageView dotView;
    private WindowManager.LayoutParams windowParams;
    private int screenWidth;
    private int screenHeight;
    private WindowManager windowManager;
    /**
     * onRight is the edge the ball is snapped to now; wasOnRight is the edge rootLayout's gravity
     * was last set for, so a release can tell whether the side changed.
     */
    private boolean onRight = false;
    private boolean wasOnRight = false;
    /**
     * Changed only through setState, so the two are never both true.
     */
    private boolean visible = false;
    private boolean tucked = false;
    private boolean dragging = false;
    /**
     * Finger offset inside the icon at ACTION_DOWN, subtracted from raw coordinates during a drag
     * so the same point of the icon stays under the finger.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * One Timer thread runs both tasks; it is set to null by destroy, which stops scheduleTimers
     * from scheduling anything afterwards.
     */
    private Timer timer;
    private TimerTask hideTask;
    private TimerTask blinkTask;
    /**
     * Static, so every instance shares these sizes and each constructor recomputes them from its
     * own context's density.
     */
    private static int rootWidth;
    private static int rootHeight;
    private static int iconWidth;
    private static int iconHeight;
    private static int iconSmallWidth;
    private static int iconSmallHeight;
    private static int dotWidth;
    private static int dotHeight;
    private PopupWindow popup;
    /**
     * While true, scheduleTimers returns at once, so the ball does not dim or tuck while the menu
     * is open; the popup's dismiss listener clears it.
     */
    private boolean popupShowing;
    private FloatBallView popupContent;
    private int[] initialPosition;

    /**
     * Order matters: sizes come before initViews, which uses them, and initWindowParams sets
     * windowManager before the addView call below.
     */
    public FloatView(Activity activity, Context context, int[] position) {
        super(context);
        this.context = context;
        this.activity = activity;
        initialPosition = position;
        // Root is 45 dp square, the full icon 38 dp, the tucked icon 23 by 45 dp and the dot 10
        // dp; at density 3, 45 dp gives 45 * 3 + 0.5 = 135.5, stored as 135 px.
        rootWidth = dpToPx(context, 45.0F);
        rootHeight = dpToPx(context, 45.0F);
        iconWidth = dpToPx(context, 38.0F);
        iconHeight = dpToPx(context, 38.0F);
        iconSmallWidth = dpToPx(context, 23.0F);
        iconSmallHeight = dpToPx(context, 45.0F);
        dotWidth = dpToPx(context, 10.0F);
        dotHeight = dpToPx(context, 10.0F);
        loadDrawables(context);
        initWindowParams();
        initViews();

        addView(rootLayout);
        windowManager.addView(this, windowParams);
        timer = new Timer();
    }

    private void initWindowParams()
    {
        // Screen size in pixels from the activity's display; screenWidth doubles as the x value of
        // the right edge.
        windowManager = activity.getWindowManager();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        String model = DeviceInfo.getDeviceModel();
        DebugLog.logObject("phoneType = " + model);
        // A new LayoutParams is used unless the model string matches and isNotchScreen returns
        // true, in which case the activity window's own attributes object becomes the base and the
        // fields below are written into it.
        if ((TextUtils.isEmpty(model)) || (!model.equals("vivo X21A")) || (!isNotchScreen())) {
            windowParams = new WindowManager.LayoutParams();
        }else {
            windowParams = activity.getWindow().getAttributes();
        }
        // The type is a raw constant; top-left gravity makes x and y offsets from the top-left
        // corner.
        windowParams.type = 99;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Any non-zero x means the right edge, placed at x = screenWidth; y is taken as given. For
        // example {1, 300} gives x = screenWidth, y = 300, onRight true. A null or wrong-length
        // array puts the ball on the left at half the screen height.
        if ((initialPosition != null) && (initialPosition.length == 2)) {
            if (initialPosition[0] == 0) {
                windowParams.x = 0;
            } else {
                windowParams.x = screenWidth;
                onRight = true;
                wasOnRight = true;
            }
            if (initialPosition[1] == 0) {
                windowParams.y = 0;
            } else {
                windowParams.y = initialPosition[1];
            }
        } else {
            windowParams.x = 0;
            windowParams.y = (screenHeight / 2);
        }

        // A saved position from destroy overrides the argument: a saved x of 0 means left and any
        // other value right. A saved y of exactly 0 reads the same as no save, so in that case the
        // argument's position stays.
        int heightPixels = PrefsUtil.getInt(context, "heightPixels");
        if (heightPixels != 0) {
            int widthPixels = PrefsUtil.getInt(context, "widthPixels");
            if (widthPixels == 0) {
                windowParams.x = 0;
                onRight = false;
                wasOnRight = false;
            } else {
                windowParams.x = screenWidth;
                onRight = true;
                wasOnRight = true;
            }
            windowParams.y = PrefsUtil.getIntOrDefault(context, "heightPixels",
                    screenHeight / 2);
        }
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Builds rootLayout, holding container, which holds iconView with dotView drawn over it.
     */
    private void initViews() {
        if (rootLayout == null) {
            rootLayout = new RootLayout(context);
            rootLayout.setLayoutParams(new ViewGroup.LayoutParams(rootWidth, rootHeight));
        }
        if (container == null) {
            container = new FrameLayout(context);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (iconView == null) {
            iconView = new CustomImageView(context);
            iconView.setLayoutParams(new FrameLayout.LayoutParams(iconWidth, iconHeight));
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setClickable(true);
            // FloatView handles the icon's touches; onTouch returns false, so the icon's own touch
            // handling still runs after it.
            iconView.setOnTouchListener(this);
        }
        container.addView(iconView);
        if (dotView == null) {
            dotView = new ImageView(context);
            alignDotRight();
            dotView.setScaleType(ImageView.ScaleType.FIT_XY);
            dotView.setClickable(false);
        }
        container.addView(dotView);
        // With a background drawable set, outside touch and focus let a tap outside close the
        // popup, and the dismiss listener then restarts the idle countdown.
        popupContent = new FloatBallView(context);
        popup = new PopupWindow(activity);
        popup.setContentView(popupContent.mRootView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                popupShowing = false;
                scheduleTimers();
            }
        });
        // Aligns the container with the edge chosen in initWindowParams.
        updateGravity();
        rootLayout.addView(container);
        setVisibility(View.GONE);
    }

    /**
     * Resets to the full, untucked state and starts a fresh idle countdown.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        setState(false, true);
        refreshIcon();
        scheduleTimers();
    }

    /**
     * Posts message 2 so a visible ball tucks at once; the message is already queued, so
     * cancelling the timers afterwards still lets it run while stopping later dims and tucks.
     */
    public void dismissAll() {
        if ((popup != null) && (popup.isShowing())) {
            popup.dismiss();
            popupShowing = false;
        }
        Message message = handler.obtainMessage();
        message.what = 2;
        handler.sendMessage(message);
        cancelTimers();
    }

    /**
     * Handler() binds to the Looper of the thread that creates FloatView, so the Timer threads
     * only post messages and all view and window changes run on that thread.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                // Message 2 is the tuck-away step: it sets tucked and leaves visible false,
                // and refreshIcon then draws the small edge icon.
                case 2:
                    if (visible) {
                        setState(true, false);
                        refreshIcon();
                    }
                    break;
                // Message 1 is the dim step: half icon, faded dot and normalAlpha. The state stays
                // visible, so each later tick repeats it until message 2 tucks the ball; after
                // that both messages do nothing because visible is false.
                case 1:
                    if (visible) {
                        dotView.setImageDrawable(dotRedTrans);
                        iconView.setImageDrawable(iconDefaultHalf);
                        windowParams.alpha = normalAlpha;
                        windowManager.updateViewLayout(FloatView.this, windowParams);
                    }
                    break;

            }
            super.handleMessage(message);
        }
    };

    /**
     * Leaves tucked and visible as they are; show() resets them.
     */
    public void hide() {
        setVisibility(View.GONE);
        cancelTimers();
    }

    public boolean isHidden() {
        return getVisibility() == View.GONE;
    }

    /**
     * Saves the position first, because initWindowParams reads these keys on the next
     * construction; the cancelled Timer is set to null so nothing can schedule on it again.
     */
    public void destroy() {
        PrefsUtil.putInt(context, "widthPixels", windowParams.x);
        PrefsUtil.putInt(context, "heightPixels", windowParams.y);
        removeFromWindow();
        cancelTimers();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A TimerTask cannot be scheduled twice, so the old tasks are cancelled and new ones built on
     * each call.
     */
    private void scheduleTimers() {
        if (popupShowing) {
            return;
        }
        if (blinkTask != null) {
            try {
                blinkTask.cancel();
                blinkTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (hideTask != null) {
            try {
                hideTask.cancel();
                hideTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        blinkTask = new TimerTask()
        {
            public void run() {
                Message message = handler.obtainMessage();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        hideTask = new TimerTask()
        {
            public void run() {
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
            }
        };

        // Dim at 5 s and tuck at 10 s, each repeating every 3 s. From show at t = 0: dim at 5 s
        // and 8 s, tuck at 10 s, and from then on the ticks are ignored by the handler.
        if ((visible) && (timer != null)) {
            timer.schedule(blinkTask, 5000L, 3000L);
            timer.schedule(hideTask, 10000L, 3000L);
        }
    }

    /**
     * Stops only the tasks; the Timer thread stays for the next scheduleTimers.
     */
    private void cancelTimers() {
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
    }

    /**
     * Any exception from removeView, such as when the view is not attached, is caught and logged
     * so destroy still goes on to stop the timers.
     */
    private void removeFromWindow() {
        try {
            windowManager.removeView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every event stops the idle timers; only ACTION_UP on a visible ball starts them again. Raw
     * coordinates are screen-based, and getX and getY are relative to the icon.
     */
    public boolean onTouch(View view, MotionEvent event)
    {
        cancelTimers();
        int rawX = (int)event.getRawX();
        int rawY = (int)event.getRawY();
        switch (event.getAction()) {
            // Shows the full-size touch icon with the red dot on the inner side (left when the
            // ball sits on the right edge) at touchAlpha.
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                dragging = false;
                dotView.setImageDrawable(dotRed);
                if (onRight) {
                    alignDotLeft();
                } else {
                    alignDotRight();
                }
                ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                layoutParams.width = iconWidth;
                layoutParams.height = iconHeight;
                iconView.setImageDrawable(iconTouch);
                windowParams.alpha = touchAlpha;
                windowManager.updateViewLayout(this, windowParams);
                break;
            // Snaps to the nearer edge: with screenWidth 1080, x 600 is at least 540 and goes to
            // 1080 on the right, while x 539 goes to 0.
            case MotionEvent.ACTION_UP:
                view.performClick();
                if (windowParams.x >= screenWidth / 2) {
                    windowParams.x = screenWidth;
                    onRight = true;
                } else {
                    windowParams.x = 0;
                    onRight = false;
                }
                windowManager.updateViewLayout(this, windowParams);
                // A tap on a visible ball toggles the popup. A tap on a tucked ball skips this
                // check, then untucks and opens it.
                if ((visible) && (!dragging) && (visible)) {
                    showPopup();
                }
                if ((!dragging) && (tucked)) {
                    setState(false, true);
                    showPopup();
                }
                // Gravity is realigned only when a drag carried the ball to the other half of the
                // screen.
                if ((visible) && (dragging) && (onRight != wasOnRight)) {
                    updateGravity();
                    wasOnRight = onRight;
                }
                refreshIcon();
                if (visible) {
                    scheduleTimers();
                }
                touchDownY = 0.0F;
                touchDownX = 0.0F;
                break;
            // A move counts as a drag once either axis passes 10 px.
            case MotionEvent.ACTION_MOVE:
                // The status bar height comes from the platform dimen resource; if it is not
                // found, the top limit is 0.
                int statusHeight = 0;
                int statusHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (statusHeightId > 0) {
                    statusHeight = getResources().getDimensionPixelSize(statusHeightId);
                }
                if (visible) {
                    float x = event.getX();
                    float y = event.getY();
                    if ((Math.abs(touchDownX - x) > 10.0F) || (Math.abs(touchDownY - y) > 10.0F)) {
                        dragging = true;
                        // Keeps the touched point under the finger: down at 20 px into the icon
                        // and rawX 400 gives x = 380. y is held at or below the status bar, and
                        // moving closes any open popup.
                        windowParams.x = (int) (rawX - touchDownX);
                        int newY = (int) (rawY - touchDownY);
                        if (newY < statusHeight) {
                            windowParams.y = statusHeight;
                        } else {
                            windowParams.y = newY;
                        }
                        windowManager.updateViewLayout(this, windowParams);
                        if (popup != null && popup.isShowing()) {
                            popup.dismiss();
                        }
                    }
                }
                break;

        }
        return false;
    }

    private void showPopup() {
        // Counts taps in prefs under "log_0_1" when the dot is visible and "log_0_0" otherwise;
        // the read and the write build the same key.
        int count = PrefsUtil.getInt(context,
                "log_0_" + (dotView.getVisibility() != View.VISIBLE ? 0 : 1));
        PrefsUtil.putInt(context, "log_0_" + (dotView.getVisibility() == View.VISIBLE ? 1 : 0), ++count);
        // When exactly one entry exists it is launched directly and no popup is shown.
        if (openEntry()) {
            return;
        }
        int[] location = new int[2];
        rootLayout.getLocationOnScreen(location);
        int rootViewWidth = rootLayout.getMeasuredWidth();
        int rootViewHeight = rootLayout.getMeasuredHeight();
        DebugLog.logObject("rootViewHeight = " + rootViewHeight);
        DebugLog.logObject("rootViewWidth = " + rootViewWidth);
        DebugLog.logObject("rootViewLocation X = " + location[0]);
        DebugLog.logObject("rootViewLocation Y = " + location[1]);
        DebugLog.logObject("screenWidth = " + screenWidth);
        DebugLog.logObject("screenHeight = " + screenHeight);
        // A second tap while the popup is open closes it instead.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popupShowing = false;
        } else {
            int[] anchorLocation = new int[2];
            rootLayout.getLocationOnScreen(anchorLocation);
            int windowWidth = 0;
            int windowHeight = 0;
            // Measures with UNSPECIFIED specs to get the content's natural size before it is
            // shown.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            popupContent.mRootView.measure(widthSpec, heightSpec);
            int statusHeight = 0;
            int statusHeightId = activity.getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (statusHeightId > 0) {
                statusHeight = activity.getResources()
                        .getDimensionPixelSize(statusHeightId);
            }
            DebugLog.logObject("statusHeight = " + statusHeight);
            windowHeight = popupContent.mRootView.getMeasuredHeight();
            //窗口高度和视图高度差
            int ballHeight = rootLayout.getHeight();
            // heightDiff is how much taller the popup is than the ball, so y - heightDiff/2 centres
            // the popup vertically on the ball. For example, a 300 px popup on a 45 px ball at
            // y 500 gives 500 - 127 = 373.
            int heightDiff = windowHeight - ballHeight;
            windowWidth = popupContent.mRootView.getMeasuredWidth();
            DebugLog.logObject("popupWindow height = " + windowHeight);
            DebugLog.logObject("popupWindow width = " + windowWidth);
            //以视图为中心开始向上下偏移
            int y = anchorLocation[1] - heightDiff / 2;
            // bottomY is the lowest top edge that keeps the popup on screen.
            int bottomY = screenHeight - windowHeight;
            DebugLog.logObject("bottomY = " + bottomY);
            // If the ball's top is above the status bar, the popup's top lines up with the ball.
            // Otherwise y is kept between statusHeight and bottomY: screen height 1920 and a 300
            // px popup give bottomY 1620, so a ball at 1800 gives 1673, which becomes 1620.
            if (anchorLocation[1] < statusHeight) {
                y = anchorLocation[1];
            } else if (y <= statusHeight) {
                y = statusHeight;
            } else if (y > bottomY) {
                y = bottomY;
            }
            DebugLog.logObject("popupWindow y = " + y);
            // With no entries a toast is shown and nothing opens, so popupShowing stays false.
            if ((KkkService.initResult.getEntryList() == null)
                    || (KkkService.initResult.getEntryList().size() <= 0)) {
                Toast.makeText(context, "浮点暂无数据！", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean notchScreen = isNotchScreen();
            DebugLog.logObject("vivo刘海屏 = " + notchScreen);
            if (onRight) {
                // Puts the popup just left of the ball: 1080 - 600 - 135 = 345. On the left edge,
                // x is the ball's width.
                int left = screenWidth - windowWidth - rootViewWidth;
                //先以无焦点方式显示，再恢复焦点
                popup.setFocusable(false);
                popup.update();
                popup.showAtLocation(popupContent.mRootView, Gravity.NO_GRAVITY, left, y);
                // Runs while the popup is still unfocusable; focus is turned back on only after
                // this call.
                CommonUtil.setImmersiveMode(popup.getContentView());
                popup.setFocusable(true);
                popup.update();
                DebugLog.logObject("popupWindow x = " + left);
            } else {
                popup.setFocusable(false);
                popup.update();
                popup.showAtLocation(popupContent.mRootView, Gravity.NO_GRAVITY, rootViewWidth, y);
                CommonUtil.setImmersiveMode(popup.getContentView());
                popup.setFocusable(true);
                popup.update();
            }
            // Stops scheduleTimers until the dismiss listener clears it.
            popupShowing = true;
        }
    }

    /**
     * Loads android.util.FtFeature by reflection and calls the first declared method named
     * isFeatureSupport (in any letter case) with the class object and the flag 0x20. Where the
     * class or method is missing, or any call throws, the result is false.
     */
    public boolean isNotchScreen() {
        boolean result = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class<?> ftFeature = cl.loadClass("android.util.FtFeature");
            Method[] methods = ftFeature.getDeclaredMethods();
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (method != null) {
                        if (method.getName().equalsIgnoreCase("isFeatureSupport")) {
                            result =
                                    (boolean) method.invoke(ftFeature, 0x00000020); //是否有缺角凹陷
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        return result;
    }

    /**
     * Acts only when the list has exactly one entry. Types "1" to "4" open AccountActivity with
     * indices 0, 3, 2 and 1. Any other type, null included, opens the entry's link in
     * WebviewPageActivity as a new task. For types "1" to "4", context must be an Activity for the
     * cast to work. A true result makes showPopup stop.
     */
    private boolean openEntry() {
        if (KkkService.initResult == null) {
            return false;
        }
        List<EntryItem> entries = KkkService.initResult.getEntryList();
        if (entries == null || entries.size() == 0 || entries.size() > 1) {
            return false;
        }
        EntryItem item = entries.get(0);
        String type = item.getType();
        if ("1".equals(type)) {
            AccountActivity.startAccountActivity((Activity) context, 0);
        } else if ("2".equals(type)) {
            AccountActivity.startAccountActivity((Activity) context, 3);
        } else if ("3".equals(type)) {
            AccountActivity.startAccountActivity((Activity) context, 2);
        } else if ("4".equals(type)) {
            AccountActivity.startAccountActivity((Activity) context, 1);
        } else {
            Intent intent = new Intent(context, WebviewPageActivity.class);
            intent.putExtra("flag", 1);
            intent.putExtra("webview_url", item.getLinkUrl());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * The first flag marks the tucked state; the two flags are set together as (true, false) for
     * tucked and (false, true) for shown.
     */
    private void setState(boolean tucked, boolean visible) {
        this.tucked = tucked;
        this.visible = visible;
    }

    /**
     * Tucked comes first: an edge-specific half icon at 23 by 45 dp, with a faded dot lowered on
     * the inner side, at normalAlpha. Visible gives the full 38 dp icon with a red dot at the top
     * inner corner, at touchAlpha. With neither flag set, nothing changes.
     */
    private void refreshIcon() {
        ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
        if (tucked) {
            dotView.setImageDrawable(dotRedTrans);
            if (onRight) {
                iconView.setImageDrawable(iconHideRight);
                alignDotLeftLower();
            } else {
                iconView.setImageDrawable(iconHideLeft);
                alignDotRightLower();
            }
            iconParams.height = iconSmallHeight;
            iconParams.width = iconSmallWidth;
            iconView.setLayoutParams(iconParams);
            windowParams.alpha = normalAlpha;
            windowManager.updateViewLayout(this, windowParams);
        } else if (visible) {
            dotView.setImageDrawable(dotRed);
            if (onRight) {
                alignDotLeft();
            } else {
                alignDotRight();
            }
            iconParams.width = iconWidth;
            iconParams.height = iconHeight;
            iconView.setLayoutParams(iconParams);
            iconView.setImageDrawable(iconDefault);
            windowParams.alpha = touchAlpha;
            windowManager.updateViewLayout(this, windowParams);
        }
    }

    /**
     * Top-row dot positions, 3 dp down, used with the full icon; the gravity picks the corner.
     */
    private void alignDotLeft() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dotWidth, dotHeight);
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.topMargin = dpToPx(context, 3.0F);
        dotView.setLayoutParams(layoutParams);
    }

    private void alignDotRight() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dotWidth, dotHeight);
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.topMargin = dpToPx(context, 3.0F);
        dotView.setLayoutParams(layoutParams);
    }

    /**
     * Lower dot positions, 10 dp down, used with the tall tucked icon; at density 2 that is 20 px
     * against 6 px for the top row.
     */
    private void alignDotLeftLower() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dotWidth,
                dotHeight);
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.topMargin = dpToPx(context, 10.0F);
        dotView.setLayoutParams(layoutParams);
    }

    private void alignDotRightLower() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dotWidth,
                dotHeight);
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.topMargin = dpToPx(context, 10.0F);
        dotView.setLayoutParams(layoutParams);
    }

    /**
     * rootLayout is 45 dp wide and the icon 38 dp, so the gravity decides which side of that strip
     * the icon hugs, keeping it against the screen edge.
     */
    private void updateGravity() {
        if (onRight) {
            rootLayout.setGravity(Gravity.RIGHT);
        } else {
            rootLayout.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Reads the screen size again after rotation. A right-edge ball moves to the new screenWidth,
     * while a left-edge ball and y keep their values in both orientations. Any other orientation
     * value leaves the parameters as they were, and the layout is updated either way.
     */
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        int x = windowParams.x;
        int y = windowParams.y;
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (onRight) {
                    windowParams.x = screenWidth;
                    windowParams.y = y;
                } else {
                    windowParams.x = x;
                    windowParams.y = y;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (onRight) {
                    windowParams.x = screenWidth;
                    windowParams.y = y;
                } else {
                    windowParams.x = x;
                    windowParams.y = y;
                }
                break;
        }
        windowManager.updateViewLayout(this, windowParams);
    }

    /**
     * Static image mode: alpha 0.7 when full and 1.0 when dimmed or tucked. Any animation
     * drawables from loadAnimations are stopped and dropped, so the next call to loadAnimations
     * loads them fresh.
     */
    private void loadDrawables(Context context) {
        touchAlpha = 0.7F;
        normalAlpha = 1.0F;
        iconDefault = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_float_view_icon_default"));
        iconDefaultHalf = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_float_view_icon_default_half"));
        iconTouch = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_float_view_icon_touch"));
        iconHideLeft = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_float_view_icon_hide_left"));
        iconHideRight = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_float_view_icon_hide_right"));
        dotRed = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_dot_red"));
        dotRedTrans = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_dot_red_trans"));
        if (fullAnim != null) {
            if (fullAnim.isRunning()) {
                fullAnim.stop();
            }
            fullAnim = null;
        }
        if (hideLeftAnim != null) {
            if (hideLeftAnim.isRunning()) {
                hideLeftAnim.stop();
            }
            hideLeftAnim = null;
        }
        if (hideRightAnim != null) {
            if (hideRightAnim.isRunning()) {
                hideRightAnim.stop();
            }
            hideRightAnim = null;
        }
    }

    /**
     * Animated mode, used while a red dot is shown. Both alphas are 1.0, and animations are loaded
     * only when their field is null. Placing them in the icon fields means refreshIcon and the
     * handler draw them, and both dot fields get the opaque red dot, so dimming no longer fades
     * it.
     */
    private void loadAnimations(Context context) {
        touchAlpha = 1.0F;
        normalAlpha = 1.0F;
        if (fullAnim == null) {
            fullAnim
                    = (AnimationDrawable) ContextCompat.getDrawable(context,
                    ResourceUtil.getResourceId(context, "drawable", "kkk_float_view_full"));
        }
        if (hideLeftAnim == null) {
            hideLeftAnim
                    = (AnimationDrawable) ContextCompat.getDrawable(context,
                    ResourceUtil.getResourceId(context, "drawable", "kkk_float_view_hide_left"));
        }
        if (hideRightAnim == null) {
            hideRightAnim
                    = (AnimationDrawable) ContextCompat.getDrawable(context,
                    ResourceUtil.getResourceId(context, "drawable", "kkk_float_view_hide_right"));
        }
        if (fullAnim != null) {
            iconDefault = fullAnim;
            iconDefaultHalf = fullAnim;
            iconTouch = fullAnim;
        }
        if (hideLeftAnim != null) {
            iconHideLeft = hideLeftAnim;
        }
        if (iconHideRight != null) {
            iconHideRight = hideRightAnim;
        }
        dotRed = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_dot_red"));
        dotRedTrans = ContextCompat.getDrawable(context, ResourceUtil.getResourceId(context, "drawable", "kkk_dot_red"));
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at density
     * 2.75 gives 27.5 + 0.5 = 28.
     */
    private int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5F);
    }

    /**
     * Plain LinearLayout subclass used as the outer view, whose gravity updateGravity sets.
     */
    class RootLayout extends LinearLayout {

        public RootLayout(Context context) {
            super(context);
        }
    }

    /**
     * Any dot flag switches to animated drawables and shows the dot. With both flags false, the
     * dot and drawables are left as they are.
     */
    public void updateDisplay(boolean tweetDot, boolean packageDot) {
        if (popupContent != null) {
            if ((tweetDot) || (packageDot)) {
                loadAnimations(context);
                dotView.setVisibility(View.VISIBLE);
            }
            popupContent.updateRedDots(tweetDot, packageDot);
        }
        // A visible ball is reset to its full state on each update, even when no dot is set, and
        // plays a sound when 提醒通知 is on.
        if (!isHidden()) {
            show();
            if (DeviceInfo.isNoticeEnabled(context)) {
                DebugLog.logObject("红点更新声音提示");
                SoundPlayer.getInstance(context).playSound(ResourceUtil.getResourceId(context, "raw", "sound"));
            }
        }
    }

    //更新浮动球
    public void updatePopupState(boolean tweetDot, boolean packageDot) {
        // Unlike updateDisplay, both flags false hides the dot and restores static drawables. Each
        // popup dot is set separately, and no sound plays.
        if (popupContent != null) {
            if ((tweetDot) || (packageDot)) {
                loadAnimations(context);
                dotView.setVisibility(View.VISIBLE);
            } else {
                hideDot();
            }
            popupContent.setTweetDotVisible(tweetDot);
            popupContent.setPackageDotVisible(packageDot);
        }
        if (!isHidden()) {
            show();
        }
    }

    /**
     * Goes back to static drawables; INVISIBLE keeps the dot's space in the layout. The icon
     * changes only at the next refreshIcon or show.
     */
    public void hideDot() {
        loadDrawables(context);
        dotView.setVisibility(View.INVISIBLE);
    }
}
