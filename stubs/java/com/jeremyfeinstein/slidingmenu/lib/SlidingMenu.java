/*
 * Stand-in for SlidingMenu of the sliding-menu library (com.jeremyfeinstein.slidingmenu.lib), which
 * no package registry serves. Written from the app's calls only, not from the library: a view that
 * holds the content above a menu on the left (and, in LEFT_RIGHT mode, a secondary menu on the
 * right). Showing a menu makes it visible and shifts the content aside, leaving a strip of the
 * content (the behind offset) in view; a tap on that strip, or toggle(), hides the menu again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class SlidingMenu extends FrameLayout {

    /** A menu on the left only. */
    public static final int LEFT = 0;
    /** A menu on the left and a secondary menu on the right. */
    public static final int LEFT_RIGHT = 2;

    /**
     * Dragging the content opens no menu: menus open only from code (showMenu, toggle). It is the
     * only touch mode the app uses, so this stand-in has no dragging at all.
     */
    public static final int TOUCHMODE_NONE = 2;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY_MENU = 2;

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;

    private int mMode = LEFT;
    private int mBehindOffset = 0;
    private boolean mSlidingEnabled = true;
    private int mShowing = SHOWING_CONTENT;
    private Drawable mShadow;
    private int mShadowWidth = 0;

    public SlidingMenu(Context context) {
        super(context);
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        mMenu.setVisibility(GONE);
        mSecondaryMenu.setVisibility(GONE);

        // The content covers the menus where it lies, so it gets the window's background.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        mContent.setBackground(a.getDrawable(0));
        a.recycle();

        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content) {
        mContent.removeAllViews();
        mContent.addView(content);
    }

    public void setMenu(View menu) {
        mMenu.removeAllViews();
        mMenu.addView(menu);
    }

    public void setSecondaryMenu(int layoutResId) {
        mSecondaryMenu.removeAllViews();
        mSecondaryMenu.addView(LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu, false));
    }

    public void setMode(int mode) {
        mMode = mode;
        if (mode == LEFT && mShowing == SHOWING_SECONDARY_MENU)
            show(SHOWING_CONTENT);
    }

    /**
     * Kept only: the app passes TOUCHMODE_NONE, which is how this stand-in always behaves.
     */
    public void setTouchModeAbove(int touchMode) {
    }

    /**
     * The width of content left in view while a menu shows; each menu is as wide as the rest.
     */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
        ((LayoutParams) mSecondaryMenu.getLayoutParams()).leftMargin = mBehindOffset;
        requestLayout();
        updateContentOffset();
    }

    /**
     * Drawn along the content's left edge while the left menu shows.
     */
    public void setShadowDrawable(int resId) {
        mShadow = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setShadowWidth(int pixels) {
        mShadowWidth = pixels;
        invalidate();
    }

    /**
     * While disabled, no menu opens; one already open is hidden.
     */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
        if (!enabled)
            show(SHOWING_CONTENT);
    }

    public void showMenu() {
        if (mSlidingEnabled)
            show(SHOWING_MENU);
    }

    public void showSecondaryMenu() {
        if (mSlidingEnabled && mMode == LEFT_RIGHT)
            show(SHOWING_SECONDARY_MENU);
    }

    public void showContent() {
        show(SHOWING_CONTENT);
    }

    /**
     * Hides whichever menu shows, or shows the left menu when none does.
     */
    public void toggle() {
        if (isMenuShowing())
            showContent();
        else
            showMenu();
    }

    /**
     * True while either menu shows.
     */
    public boolean isMenuShowing() {
        return mShowing != SHOWING_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOWING_SECONDARY_MENU;
    }

    private void show(int showing) {
        mShowing = showing;
        mMenu.setVisibility(showing == SHOWING_MENU ? VISIBLE : GONE);
        mSecondaryMenu.setVisibility(showing == SHOWING_SECONDARY_MENU ? VISIBLE : GONE);
        updateContentOffset();
        invalidate();
    }

    private void updateContentOffset() {
        int shift = Math.max(0, getWidth() - mBehindOffset);
        mContent.setTranslationX(mShowing == SHOWING_MENU ? shift : mShowing == SHOWING_SECONDARY_MENU ? -shift : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentOffset();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShowing == SHOWING_MENU && mShadow != null && mShadowWidth > 0) {
            int edge = (int) (mContent.getLeft() + mContent.getTranslationX());
            mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
            mShadow.draw(canvas);
        }
    }

    /**
     * While a menu shows, touches on the strip of content still in view close it and do not reach
     * the content. With no menu showing, touches go to the content as usual (TOUCHMODE_NONE).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isMenuShowing() && isOnContent(ev.getX());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isMenuShowing() && isOnContent(ev.getX())) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP)
                showContent();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnContent(float x) {
        float left = mContent.getLeft() + mContent.getTranslationX();
        return x >= left && x < left + mContent.getWidth();
    }
}
