/*
 * Boots the whole app once as a smoke run. It makes sure a server answers on
 * StandInServer.DEFAULT_PORT and builds an AppDriver. It then asks the package manager for every
 * launcher activity and launches each in turn, printing its action bar title, the titles of its
 * list rows and the now-playing text. Nothing is asserted; the run fails only if a step throws.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dralerio.tembangkenanganindonesia.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.util.List;

/**
 * The app's start under Robolectric (README: mvn -B test-compile surefire:test@start): starts every
 * MAIN/LAUNCHER screen of the manifest and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The remote, live and podcast entries come from the stand-in server (README): a running one is
        // used as it is, else one is started for this run.
        StandInServer server = null;
        try {
            server = StandInServer.start(StandInServer.DEFAULT_PORT);
        } catch (BindException running) {
            System.out.println("using the stand-in server already on port " + StandInServer.DEFAULT_PORT);
        }
        AppDriver driver = new AppDriver();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(driver.app.getPackageName());
        // With no matching activity the list is empty and nothing is printed.
        List<ResolveInfo> screens = driver.app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo screen : screens) {
            // launch resumes the screen and runs the services it started, so the list and the
            // now-playing text are filled before they are read.
            Activity activity = driver.launch((Class<Activity>) Class.forName(screen.activityInfo.name)).get();
            System.out.println("== " + screen.activityInfo.name);
            // The cast and the R.id.recycler and R.id.track_title lookups need every launcher
            // screen to be an AppCompatActivity with these views and an AudioListAdapter.
            System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            AudioListAdapter rows = (AudioListAdapter) list.getAdapter();
            for (int i = 0; i < rows.getItemCount(); i++) {
                // Rows are numbered from 1 in the output.
                System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title);
            }
            System.out.println("now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        }
        // Reached only when every screen ran without an exception.
        if (server != null) {
            server.stop();
        }
    }
}
