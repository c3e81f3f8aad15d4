/*
 * Sets up every screen in a fixed order. onCreate installs the subclass's layout, then its toolbar
 * when enabled, then shows the Up arrow if a parent screen can be found. onPostCreate runs after
 * the subclass's own onCreate, reads the toolbar's background colour and passes it on. The Up
 * arrow check (through isParentReachable) and the Up navigation both rely on findParent, which
 * walks the subclass's list of parent class names.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: installs the layout and the toolbar, offers Up to a parent screen and
 * hands the toolbar's colour to the screen once its onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether one of the screen's candidate parents exists to navigate Up to. */
    public static class ParentChecker {

        /**
         * The style argument is never consulted. Only a screen of this base class for which
         * findParent yields a class counts as reachable.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** -1 for either colour means none; the screen then derives its colours from the theme. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be installed before the toolbar lookup below, or findViewById finds no
        // R.id.toolbar view.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
        // Without an enabled toolbar this can still be an action bar supplied by the theme, or
        // null when the theme has none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A missing toolbar, or a background that is not a plain colour (a gradient or an image,
        // say), yields -1. The screen then falls back to the theme. The text colour is never
        // derived here and is always passed as -1.
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        int swatchColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
        onToolbarSwatchReady(swatchColor, -1);
    }

    /**
     * Uses the action bar title when there is one and the window title otherwise, so screens
     * without any bar still get a title.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The base adds no items of its own; true shows the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only when a parent is reachable. Otherwise the event falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, findParent(this));
            // CLEAR_TOP returns to an instance of the parent already in the task, dropping the
            // screens above it, instead of stacking a new copy. finish then removes this screen as
            // well.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hook for ads deferred past onCreate; the stand-in ad service defers none, so nothing fires it. */
    public void onDelayedAdLoad() {
    }

    /**
     * Returns the first listed name that loads through Class.forName, is an Activity subclass and
     * differs from the screen's own class. Names that fail to load are skipped, and the result is
     * null when none qualifies. Example: with the list [missing class, own class], both entries
     * are rejected and null comes back.
     */
    private static Class<?> findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not part of this app.
            }
        }
        return null;
    }
}
