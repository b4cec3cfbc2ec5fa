/*
 * Shows four CreatePlaylistFragment pages in a ViewPager inside a drawer activity, and keeps the
 * pager and four action-bar tabs in step in both directions. Every resume checks storage read
 * permission until it is granted: after a refusal it shows a rationale dialog, after repeated or
 * final refusals it closes, and on a grant it recreates itself. The static pager, bundle list,
 * launching intent and menu are reachable from outside the instance, and the bundle list is
 * carried across recreation through saved state. Start and stop are each written as a row to the
 * app usage database.
 */
package com.dorrito.reverb;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CreatePlaylist extends ReverbActivities.ReverbDrawerActivity {
    private static final String LOG_TAG=CreatePlaylist.class
            .getSimpleName();
    public static final int
            IMAGE_RETURN=11,
        MUSIC_RETURN=22;
    private static final String RATIONALE="rationale";
    /**
     * The request code is matched in onRequestPermissionsResult. NUM_ITEMS must equal the four
     * tabs added in actionBarSet, because tab tags 0 to 3 are used directly as page indices.
     */
    private static final int
            MY_PERMISSION_REQUEST_READ_STORAGE=46,
        NUM_ITEMS=4;
    /**
     * Counts refusals seen by this instance only; it is not saved, so recreate() or a
     * configuration change starts it again at 0.
     */
    private int
            readPermissionRejectCount=0;
    /**
     * Static, so it always points at the pager of the most recently created instance.
     */
    public static ViewPager mPager;
    private class PlaylistPagerAdapter extends FragmentPagerAdapter {
        /**
         * True when the activity is rebuilt from saved state; it is handed unchanged to each
         * fragment this adapter creates.
         */
        private boolean recreation;
        public PlaylistPagerAdapter(FragmentManager fm,boolean recreation) {
            // With this behavior only the visible page's fragment reaches RESUMED; the other
            // attached pages stop at STARTED.
            super(fm,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.recreation=recreation;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for
            // the position, so pages restored after recreation are reused rather than built again.
            return CreatePlaylistFragment.newInstance(position,recreation);
        }
    }

    public static HashMap<Integer,Integer>
            fragMap=new HashMap<Integer, Integer>();
    /**
     * Written to outState in onSaveInstanceState and read back in onCreate, so it outlives a
     * recreated instance.
     */
    public static ArrayList<Bundle>
            bundles=new ArrayList<Bundle>();
    public static Intent intentData;
    public static Menu
            menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_navigation);
        onDrawerCreate(R.layout.activity_create_playlist);
        // A fresh start opens on page 0; saved state overrides this below.
        int restoredPagerPosition=0;
        if(savedInstanceState!=null)
        {
            bundles=savedInstanceState.getParcelableArrayList("bundles");
            restoredPagerPosition=savedInstanceState.getInt("pager position");
        }
            mPager=findViewById(R.id.create_playlist_pager);
            // The recreation flag is exactly "savedInstanceState was non-null".
            mPager.setAdapter(new PlaylistPagerAdapter(getSupportFragmentManager(),
                    savedInstanceState!=null));
            mPager.setCurrentItem(restoredPagerPosition,true);
            // Keeps two pages on each side alive. Example: on page 1, pages 0 to 3 all stay built;
            // on page 0, page 3 may be destroyed.
            mPager.setOffscreenPageLimit(2);

        final Intent intent=getIntent();
        intentData=intent;
        Log.i(LOG_TAG,"Intent: data="+intentData.getExtras());

        // Must run after mPager is assigned, because both listeners installed there use mPager.
        actionBarSet(restoredPagerPosition);

        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The drawer helper inflates the chat sessions menu, and the re-friend item is then
        // dropped from it before the menu is stored for static access.
        boolean got=onDrawerCreateOptionsMenu(menu,R.menu.menu_chat_sessions);
        CreatePlaylist.menu=menu;
        menu.removeItem(R.id.action_re_friend);
        return got;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ChatMenu gets the item only when the superclass did not handle it.
        return super.onOptionsItemSelected(item)||ChatMenu.getMenu(item,this,drawerToggle);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("bundles",bundles);
        // The tab index stands in for the page, because the page change listener keeps the
        // selected tab equal to the pager's current item.
        if(getSupportActionBar()!=null)
            outState.putInt("pager position",getSupportActionBar().getSelectedNavigationIndex());
        Log.i(LOG_TAG,"Current pager position="+0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved state is read in onCreate, so nothing is restored here.
        Log.i(LOG_TAG,"Called restore instance state");
    }


    private void actionBarSet(int curTab)
    {
        final ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null)
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // Each tab's tag is its page index, so selecting a tab scrolls the pager to the
            // matching page.
            final ActionBar.TabListener tabListener=new ActionBar.TabListener()
            {

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

                    mPager.setCurrentItem((Integer)tab.getTag(),true);
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

                }
            };
            actionBar.addTab(actionBar.newTab().setText(getString(R.string.local_content))
                    .setTabListener(tabListener).setTag(0));
            actionBar.addTab(actionBar.newTab().setText(getString(R.string.create_playlist))
                    .setTabListener(tabListener).setTag(1));
            actionBar.addTab(actionBar.newTab().setText(getString(R.string.my_playlist))
                    .setTabListener(tabListener).setTag(2));
            actionBar.addTab(actionBar.newTab().setText(getString(R.string.all_media))
                    .setTabListener(tabListener).setTag(3));
            actionBar.setSelectedNavigationItem(curTab);
            // A swipe selects the matching tab, and that fires onTabSelected, which calls
            // setCurrentItem with the page already showing. ViewPager ignores that call, so the
            // two listeners do not loop.
            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                @Override
                public void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            });
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        PublicClass.helpActivated=false;
        // The row is keyed by the registered name when it is non-null and non-empty, otherwise by
        // appId.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName!=null&&PublicClass.RegisteredName.length()>0
                        ?PublicClass.RegisteredName:PublicClass.appId,LOG_TAG,null,"Started",null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a permission revoked while the activity was in the
        // background is asked for again.
        int readPermission=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
        if(readPermission!=PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only after this instance has seen a refusal and the
            // system says a rationale is due. Example: on the first resume the count is 0, so the
            // system prompt is shown directly.
            if(readPermissionRejectCount>0&ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE))
                permissionGetter();
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_READ_STORAGE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PublicClass.helpActivated=false;
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName!=null&&PublicClass.RegisteredName.length()>0
                        ?PublicClass.RegisteredName:PublicClass.appId,LOG_TAG,null,"Stopped",null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request is no answer; the next onResume asks again.
        if(grantResults.length==0) return;
        // permissions and grantResults are parallel arrays, so the permission's index in the list
        // selects its result.
        ArrayList<String> listPermissionResult=new ArrayList<>(Arrays.asList(permissions));
        int readPermissionResult=PackageManager.PERMISSION_DENIED;

        if(requestCode==MY_PERMISSION_REQUEST_READ_STORAGE)
        {
            readPermissionResult=grantResults[listPermissionResult.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)];
            if(readPermissionResult!=PackageManager.PERMISSION_GRANTED)
            {
                readPermissionRejectCount++;
                // Example: the first refusal makes the count 1, so the rationale is shown if the
                // system allows it. The third refusal makes it 3, so the activity finishes. If the
                // system declines a rationale ("don't ask again"), even the first refusal
                // finishes.
                boolean reprompt=readPermissionRejectCount<3;
                if(reprompt&ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE))
                    permissionGetter();
                else
                    finish();
            }
            else
                recreate();
        }
    }

    private void permissionGetter()
    {
        // One rationale at a time: the onResume that follows a refusal would show a second one.
        if(getSupportFragmentManager().findFragmentByTag(RATIONALE)!=null)
            return;
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // OK asks the system again through the same request code. Cancel only dismisses, so the
        // permission is requested again on the next resume.
        builder.setMessage(R.string.storage_permission_rational).setTitle(R.string.permission_topic)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(CreatePlaylist.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSION_REQUEST_READ_STORAGE);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is shown as a fragment tagged RATIONALE, which is what the duplicate check at
        // the top of this method looks for.
        PublicClass.ReverbDialog.instantiate(builder).show(getSupportFragmentManager(),RATIONALE);
    }
}
