/*
 * Stand-in for SlidingFragmentActivity of the sliding-menu library
 * (com.jeremyfeinstein.slidingmenu.lib.app), which no package registry serves. Written from the
 * app's calls only: an AppCompatActivity (so the app's AppCompat theme gives it an action bar)
 * whose window holds a SlidingMenu, with the activity's content above and the behind view below.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends AppCompatActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        super.setContentView(mSlidingMenu);
    }

    /**
     * The layout goes above the menus, inside the SlidingMenu.
     */
    @Override
    public void setContentView(int layoutResID) {
        mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }
}
