/*
 * Base activity classes shared by the app's screens. ReverbActivity gets the FirebaseAnalytics
 * instance, applies the language setting to the base context before creation and again in
 * onCreate, then sets the title from the manifest label. ReverbDrawerActivity adds a drawer layout
 * on top: onDrawerCreate must run in onCreate before onPostCreate, onConfigurationChanged and
 * onDrawerCreateOptionsMenu, since each of them uses the toggle it creates.
 */
package com.dorrito.reverb;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class ReverbActivities {

    public static class ReverbDrawerActivity extends ReverbActivity {

        protected DrawerLayout drawer;
        protected LayoutInflater inflater;
        protected RelativeLayout main;
        protected ActionBarDrawerToggle drawerToggle;
        protected Menu menu;
        protected HashMap<View, Integer> helpText = new HashMap<>();
        private final String LOG_TAG = getClass().getSimpleName();
        private SliderLayout slider;

        /**
         * Calls setContentView itself with the swipe_navigation container, inflates the given
         * layout into its layout view, and registers the toggle as the drawer listener.
         */
        public void onDrawerCreate(int mainLayoutId) {
            setContentView(R.layout.swipe_navigation);
            drawer = (DrawerLayout) findViewById(R.id.draw_layout);
            main = (RelativeLayout) findViewById(R.id.layout);
            inflater = getLayoutInflater();
            inflater.inflate(mainLayoutId, main, true);

            slider = (SliderLayout) findViewById(R.id.slide_out);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(true);
            }

            // Zero resource ids are passed for the open and close descriptions; the indicator is
            // shown while the drawer is open and hidden again on close.
            drawerToggle = new ActionBarDrawerToggle(this, drawer, 0, 0) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    setDrawerIndicatorEnabled(false);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    setDrawerIndicatorEnabled(true);
                }
            };

            drawer.addDrawerListener(drawerToggle);
        }

        public boolean onDrawerCreateOptionsMenu(Menu menu, int menuResId) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(menuResId, menu);
            this.menu = menu;
            // Hides the indicator when the menu is created, matching the closed state the toggle
            // listener keeps.
            drawerToggle.setDrawerIndicatorEnabled(false);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            // syncState aligns the indicator with the drawer state after restoration; it needs
            // drawerToggle, so onDrawerCreate must already have run.
            drawerToggle.syncState();
        }

        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public static class ReverbActivity extends AppCompatActivity {
        private FirebaseAnalytics mFirebaseAnalytics;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            PublicClass.languageSetter(this);
            resetTitle();
        }

        @Override
        protected void onStart() {
            super.onStart();

        }

        @Override
        protected void attachBaseContext(Context context) {
            // The language is applied before the context is attached, so resources resolve in the
            // chosen locale from the start.
            context = PublicClass.languageSetter(context);
            super.attachBaseContext(context);
        }

        /**
         * Uses the activity's manifest label resource when one is declared; a label of 0 keeps the
         * default title.
         */
        private void resetTitle() {
            try {
                int label = getPackageManager().getActivityInfo(getComponentName(),
                        PackageManager.GET_META_DATA).labelRes;
                if (label != 0) {
                    setTitle(label);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
