/*
 * Drives the Settings, CreateNews help mode, Helper, HelpActivity and UtilityDatabaseUI screens
 * under Robolectric and checks what each stores or starts. Each test builds activities with
 * setup(), acts on their views, then runs queued main-looper work through StartTest.idle before
 * asserting. An Intent that one screen starts is read back from the shadow and used to build the
 * next screen, so each test follows a chain of screens. setUp resets the databases through
 * StartTest.freshDatabases and clears the stored Language, so every test starts at the
 * system-default language.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** Issue 5 jobs 10, 11 and 12: Settings, help mode and UtilityDatabaseUI. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StartTest.freshDatabases();
        // A language left over from an earlier test would localise the screens built here; null is
        // what Settings stores for the system default, as the first test asserts.
        PublicClass.setLocalString(app, "Language", null);
    }

    /**
     * The spinner's selection callback runs from the main looper, so idling lets the choice be
     * stored before the caller asserts.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /**
     * The device language is set to French, so choosing position 1 (stored as en) differs from the
     * device, and going back to the system default shows as fr.
     */
    @Test
    @Config(qualifiers = "fr")
    public void settingsStoreWhatTheAppReads() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        select(settings.findViewById(R.id.settings_language), 1);
        assertEquals("en", PublicClass.getLocalString(app, "Language"));
        // languageSetter is tested with the JVM default set to France: the stored en must win both
        // in the returned context's locale and in Locale.getDefault. The device default is put
        // back afterwards so that later tests are not affected.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        Context english = PublicClass.languageSetter(app);
        assertEquals("en", english.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
        Locale.setDefault(device);

        // A fresh Settings screen must read the stored value back and show it as position 1.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(1, ((Spinner) settings.findViewById(R.id.settings_language)).getSelectedItemPosition());
        select(settings.findViewById(R.id.settings_language), 0);
        assertNull(PublicClass.getLocalString(app, "Language"));
        // System default: the next screen is in the device's language again.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The emoji switch starts at false, and one click must store true.
        assertFalse(PublicClass.getEmojiSysDefault(app));
        ((CompoundButton) settings.findViewById(R.id.settings_emoji)).performClick();
        assertTrue(PublicClass.getEmojiSysDefault(app));

        // The privacy row starts PrivacyActivity, which is built from that intent. Its text is
        // compared as plain text with the privacy string rendered from HTML, so differences in
        // spans don't matter.
        settings.findViewById(R.id.settings_privacy).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals(Html.fromHtml(app.getString(R.string.privacy)).toString(),
                ((TextView) screen.findViewById(R.id.privacy_text)).getText().toString());
    }

    /**
     * Sends a DOWN and then an UP through the root at the target's centre, so the touch passes
     * through listeners on parent layouts rather than calling performClick on the target. For
     * example, a 100x40 view at (10,200) is tapped at (60,220). Each event is recycled after
     * dispatch, and idle then runs what the tap posted.
     */
    private static void tap(View root, View target) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    @Test
    public void helpModeShowsTheBubbleAndItsLinkOpensTheHelpSection() throws Exception {
        PublicClass.RegisteredName = "reverb-7";
        CreateNews news = Robolectric.buildActivity(CreateNews.class).setup().get();
        View layout = news.findViewById(R.id.main_layout);
        // Polls up to 50 times at 100 ms (about 5 s), idling each round, until main_layout has a
        // touch listener, so the taps below have a listener to reach.
        for (int i = 0; i < 50 && shadowOf(layout).getOnTouchListener() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        MenuItem help = news.menu.findItem(R.id.action_helper);
        // Choosing the helper menu item must turn on the static help flag and check the item.
        news.onOptionsItemSelected(help);
        assertTrue(PublicClass.helpActivated);
        assertTrue(help.isChecked());

        View root = news.getWindow().getDecorView();
        // With help on, the first tap on create_new2 must start Helper with that button's help
        // text in the param bundle, instead of doing the button's normal action.
        tap(root, news.findViewById(R.id.create_new2));
        Intent shown = shadowOf(news).getNextStartedActivity();
        assertEquals(Helper.class.getName(), shown.getComponent().getClassName());
        assertEquals(app.getString(R.string.help_create_news_new), shown.getBundleExtra("param").getString("text"));
        // The tap went to help alone, and help mode ended with it.
        assertFalse(PublicClass.helpActivated);
        assertFalse(help.isChecked());
        // With help off, the same tap does the button's own action and opens NewsEditor.
        tap(root, news.findViewById(R.id.create_new2));
        assertEquals(NewsEditor.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());

        Helper helper = Robolectric.buildActivity(Helper.class, shown).setup().get();
        // The bubble is the first child of help_main. Its link is a ClickableSpan, whose onClick
        // is called directly, as a tap on the link would do.
        TextView bubble = (TextView) ((ViewGroup) helper.findViewById(R.id.help_main)).getChildAt(0);
        assertTrue(bubble.getText().toString().startsWith("Writes a new post."));
        ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ClickableSpan.class)[0].onClick(bubble);
        Intent section = shadowOf(helper).getNextStartedActivity();
        // The link asks HelpActivity to jump to the news section; a click anywhere on help_main
        // must close the bubble.
        assertEquals("news", section.getStringExtra("jump"));
        helper.findViewById(R.id.help_main).performClick();
        assertTrue(helper.isFinishing());

        HelpActivity manual = Robolectric.buildActivity(HelpActivity.class, section).setup().get();
        idle();
        TextView text = manual.findViewById(R.id.help_text);
        // Finds the layout line holding the News section. Requiring line > 0 makes sure the jump
        // has somewhere below the top to go.
        int line = text.getLayout().getLineForOffset(text.getText().toString().indexOf("News\nRead"));
        assertTrue(line > 0);
        ScrollView wrapper = manual.findViewById(R.id.wrapper);
        // At its section's line, or as far down as the text goes.
        assertEquals(Math.min(text.getLayout().getLineTop(line), text.getHeight() - wrapper.getHeight()),
                wrapper.getScrollY());
        // Guards against both sides being 0, which would pass the equality without any jump.
        assertTrue(wrapper.getScrollY() > 0);
    }

    @Test
    public void databaseViewerListsDatabasesTablesAndRows() throws java.io.IOException {
        // One App Usage row gives the viewer's table a data row beside its header. The
        // resolveActivity check needs the viewer to be declared in the manifest.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(app), "reverb-7", "Settings", null, "Started", null);
        assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, UtilityDatabaseUI.class), 0));
        UtilityDatabaseUI viewer = Robolectric.buildActivity(UtilityDatabaseUI.class).setup().get();
        Spinner databases = viewer.findViewById(R.id.database_spinner);
        Spinner tables = viewer.findViewById(R.id.table_spinner);
        // Spinner positions depend on which databases and tables exist, so each item is found by
        // name.
        int d = 0;
        while (!"App Usage".equals(databases.getAdapter().getItem(d))) d++;
        select(databases, d);
        int t = 0;
        while (!"Table1".equals(tables.getAdapter().getItem(t))) t++;
        select(tables, t);
        ViewGroup table = (ViewGroup) ((ViewGroup) viewer.findViewById(R.id.database_list)).getChildAt(0);
        // The table must hold exactly the header row and one data row.
        assertEquals(2, table.getChildCount());
        ViewGroup header = (ViewGroup) table.getChildAt(0), row = (ViewGroup) table.getChildAt(1);
        // Pairs each header cell with the cell under it as name=value;. The Settings value
        // inserted above must therefore sit under the Usage-Done column. The whole string is the
        // failure message.
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < header.getChildCount(); i++)
            cells.append(((TextView) header.getChildAt(i)).getText()).append('=')
                    .append(((TextView) row.getChildAt(i)).getText()).append(';');
        assertTrue(cells.toString(), cells.toString().contains("Usage-Done=Settings;"));

        // A listed database that is gone by the time it is picked lists no tables, not those of
        // the database picked before it.
        java.io.File gone = app.getDatabasePath("Gone");
        // Gone is created before the viewer lists the databases and deleted just after, so it is
        // listed with no file behind it.
        assertTrue(gone.createNewFile());
        viewer = Robolectric.buildActivity(UtilityDatabaseUI.class).setup().get();
        assertTrue(gone.delete());
        databases = viewer.findViewById(R.id.database_spinner);
        tables = viewer.findViewById(R.id.table_spinner);
        // App Usage is picked first so its tables fill the table spinner; picking Gone afterwards
        // must leave that spinner empty.
        for (String name : new String[]{"App Usage", "Gone"}) {
            d = 0;
            while (!name.equals(databases.getAdapter().getItem(d))) d++;
            select(databases, d);
        }
        assertEquals(0, tables.getCount());
    }
}
