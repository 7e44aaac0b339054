/*
 * Keeps the action bar tabs and Main's view animator in step: selecting a tab whose position
 * differs from the shown child simulates a press of Main's menu button.
 */
package com.dornefen.maverick;

import android.app.ActionBar;
import android.app.FragmentTransaction;

public class MainTabListener implements ActionBar.TabListener {
    private Main parent;

    public MainTabListener(Main main){
        parent = main;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        int i = tab.getPosition();
        if(parent.mViewAnimator.getDisplayedChild() != i){
            parent.btnMenu.performClick();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
}
