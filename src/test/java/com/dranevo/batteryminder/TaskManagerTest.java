/*
 * Robolectric tests for the TaskManager list activity, which shows running app processes and lets
 * the user stop, inspect, switch to or uninstall them. start() installs one labelled package and
 * gives the activity manager shadow six processes before building the activity. rows() renders
 * every adapter row as "label|package|importance" text. row(), tap(), contextMenu() and choose()
 * find a row by package and drive the item click, context menu creation and context item selection
 * on it. Some tests later replace the process list and advance the main looper to see how the list
 * reloads.
 */
package com.dranevo.batteryminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest
{
    /**
     * Short names for the importance levels given to the fake processes.
     */
    private static final int FOREGROUND = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    private static final int SERVICE = RunningAppProcessInfo.IMPORTANCE_SERVICE;
    private static final int BACKGROUND = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;

    private ActivityController<TaskManager> controller;
    private TaskManager tasks;

    private static RunningAppProcessInfo process(String name, int importance, int lru)
    {
        // The pid is 1000 plus the lru value, and each process lists only the package it is named
        // after.
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1000 + lru, new String[] { name });
        info.importance = importance;
        info.lru = lru;
        return info;
    }

    private static ActivityManager activityManager()
    {
        return (ActivityManager)Device.app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static void processes(RunningAppProcessInfo... processes)
    {
        // Replaces the whole process list the shadow reports.
        shadowOf(activityManager()).setProcesses(new ArrayList<RunningAppProcessInfo>(Arrays.asList(processes)));
    }

    @Before
    public void start()
    {
        // Only mail is installed, with a label and an icon, so the rows of every other package
        // show Unknown.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(Device.app().getPackageManager()).installPackage(mail);
        shadowOf(Device.app().getPackageManager()).setApplicationIcon(mail.packageName, new ColorDrawable(Color.BLUE));
        // system and com.android.phone stay hidden until system tasks are shown; the lru values
        // set the order within one importance level.
        processes(process("org.example.mail", FOREGROUND, 3), process("system", FOREGROUND, 9), process("org.example.music", SERVICE, 2),
            process("org.example.game", BACKGROUND, 1), process("org.example.news", BACKGROUND, 5), process("com.android.phone", FOREGROUND, 4));
        controller = Robolectric.buildActivity(TaskManager.class, new Intent(Device.app(), TaskManager.class)).setup();
        tasks = controller.get();
        Device.idle();
    }

    /** Each row as "label|package|importance". */
    private List<String> rows()
    {
        ListView list = tasks.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Each row is built with no view to recycle, so it is inflated fresh.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView)row.findViewById(R.id.label)).getText() + "|" + ((TextView)row.findViewById(R.id.pkg)).getText() + "|"
                + ((TextView)row.findViewById(R.id.info)).getText());
        }
        return rows;
    }

    private int row(String pkg)
    {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains("|" + pkg + "|"))
                return i;
        // When no row shows the package, the test fails with the package as its message; the pipes
        // around the name keep one package from matching inside another.
        throw new AssertionError(pkg);
    }

    private void tap(String pkg)
    {
        int position = row(pkg);
        ListView list = tasks.getListView();
        // The row position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Device.idle();
    }

    private ContextMenuBuilder contextMenu(String pkg)
    {
        // Builds the menu the list would build for a long press on that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(tasks);
        tasks.onCreateContextMenu(menu, tasks.getListView(), new AdapterView.AdapterContextMenuInfo(null, row(pkg), 0));
        return menu;
    }

    private void choose(String pkg, int item)
    {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row(pkg), 0);
        // The item returns that row's info as its menu info, and its id selects the action: 0
        // stop, 1 app info, 2 switch to, 3 uninstall.
        MenuItem menuItem = new RoboMenuItem(item)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return info;
            }
        };
        tasks.onContextItemSelected(menuItem);
        Device.idle();
    }

    @Test
    public void listsRunningAppsByImportanceThenLruWithoutSystemProcesses()
    {
        // Background rows come before service and foreground ones, and within one level a higher
        // lru comes first, so news (5) precedes game (1) and mail ends the list.
        assertEquals(Arrays.asList("Unknown|org.example.news|Background", "Unknown|org.example.game|Background",
            "Unknown|org.example.music|Service", "Mail|org.example.mail|Foreground"), rows());

        ListView list = tasks.getListView();
        View mailRow = list.getAdapter().getView(3, null, list);
        assertNotNull(((ImageView)mailRow.findViewById(R.id.icon)).getDrawable());
        // After the process list is replaced, five seconds on the main looper are enough for a
        // reload, and the recycled mail view gets no icon for the new unknown package.
        processes(process("org.example.new", FOREGROUND, 3));
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(((ImageView)list.getAdapter().getView(0, mailRow, list).findViewById(R.id.icon)).getDrawable());
        assertEquals(1, rows().size());

        // While the activity is paused, ten seconds pass with no reload; the list catches up only
        // after resume.
        controller.pause();
        processes(process("org.example.game", BACKGROUND, 1), process("org.example.mail", FOREGROUND, 3));
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, rows().size());
        controller.resume();
        Device.idle();
        assertEquals(2, rows().size());
    }

    @Test
    public void menuShowsAndHidesSystemProcesses()
    {
        RoboMenu menu = new RoboMenu(tasks);
        tasks.onCreateOptionsMenu(menu);
        // The options item title is checked after onMenuOpened each time, since its text flips
        // between the show and hide forms.
        tasks.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Show system tasks", menu.getItem(0).getTitle().toString());
        tasks.onOptionsItemSelected(menu.getItem(0));
        Device.idle();
        // Shown system processes follow the four app rows with the importance text System, system
        // (lru 9) before phone (lru 4).
        assertEquals(Arrays.asList("Unknown|system|System", "Unknown|com.android.phone|System"), rows().subList(4, 6));
        tasks.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Hide system tasks", menu.getItem(0).getTitle().toString());

        tap("system");
        // Tapping a system row opens no dialog, and that row's stop item is disabled.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(contextMenu("com.android.phone").findItem(0).isEnabled());

        tasks.onOptionsItemSelected(menu.getItem(0));
        Device.idle();
        assertEquals(4, rows().size());
    }

    @Test
    public void killAsksThenStopsTheApp()
    {
        tap("org.example.mail");
        // The confirmation message names the app label, and cancelling leaves no package killed.
        assertEquals("Stop Mail?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertNull(shadowOf(activityManager()).getBackgroundPackage());

        tap("org.example.mail");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Confirming kills the package's background processes and toasts the label.
        assertEquals("org.example.mail", shadowOf(activityManager()).getBackgroundPackage());
        assertEquals("Mail stopped", ShadowToast.getTextOfLatestToast());

        rows();
        choose("org.example.game", 0);
        assertEquals("org.example.game", shadowOf(activityManager()).getBackgroundPackage());
        // A package with no label is named Unknown in the toast.
        assertEquals("Unknown stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appInfoOpensTheDetailsOrTellsItCannot()
    {
        choose("org.example.mail", 1);
        Intent details = shadowOf(tasks).getNextStartedActivity();
        // The details intent names the settings component explicitly and passes the package under
        // the pkg extra.
        assertEquals("com.android.settings.InstalledAppDetails", details.getComponent().getClassName());
        assertEquals("org.example.mail", details.getStringExtra("pkg"));

        // With activity checking on, the details intent cannot be resolved, and the error toast is
        // shown instead.
        shadowOf(Device.app()).checkActivities(true);
        choose("org.example.mail", 1);
        assertEquals(tasks.getString(R.string.taskmanager_appinfo_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchToStartsTheAppsTopActivity()
    {
        // Switch to is enabled for the background news row but not for the music service row.
        assertTrue(contextMenu("org.example.news").findItem(2).isEnabled());
        assertFalse(contextMenu("org.example.music").findItem(2).isEnabled());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("org.example.news", "org.example.news.Front");
        // Only news has a running task, so switching to game starts nothing and shows the error
        // toast.
        shadowOf(activityManager()).setTasks(Arrays.asList(task));
        choose("org.example.news", 2);
        assertEquals(task.topActivity, shadowOf(tasks).getNextStartedActivity().getComponent());

        choose("org.example.game", 2);
        assertNull(shadowOf(tasks).getNextStartedActivity());
        assertEquals(tasks.getString(R.string.taskmanager_switchto_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchToIsOffForThisApp()
    {
        // With this app's own package as the only process, its switch to item is disabled.
        processes(process(Device.app().getPackageName(), FOREGROUND, 1));
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(contextMenu(Device.app().getPackageName()).findItem(2).isEnabled());
    }

    @Test
    public void uninstallStartsTheUninstallerOrTellsItCannot()
    {
        choose("org.example.game", 3);
        Intent uninstall = shadowOf(tasks).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall intent carries a package: URI for the chosen app.
        assertEquals("package:org.example.game", uninstall.getDataString());

        shadowOf(Device.app()).checkActivities(true);
        choose("org.example.game", 3);
        assertEquals(tasks.getString(R.string.taskmanager_uninstall_error), ShadowToast.getTextOfLatestToast());
    }
}
