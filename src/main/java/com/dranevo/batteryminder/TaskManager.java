/*
 * Lists running app processes with their packages, refreshes the list every five seconds while the
 * activity is in the foreground, and lets the user kill, inspect, switch to or uninstall a
 * package. mUpdateTasksHandler drives the refresh: onResume posts an immediate update, each update
 * reposts itself after UPDATE_INTERVAL, and onPause removes pending updates. Each update queries
 * the ActivityManager, marks processes whose names match SYSTEM_PROCESSES as IMPORTANCE_SYSTEM,
 * sorts them, and expands each process into one Task per package, which TaskAdapter renders.
 * Tapping a row offers to kill its package, and the long-press context menu offers the other
 * actions; both read the Task from the adapter by position.
 */
package com.dranevo.batteryminder;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TaskManager extends ListActivity
{
    // Constants for menus
    private static final int MENU_ITEM_SYSTEM_PROCESSES = 0;

    // Constants for context menu
    private static final int CONTEXT_MENU_ITEM_KILL   = 0;
    /**
     * Item ids for the context menu, matched again in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_ITEM_APPINFO = 1;
    private static final int CONTEXT_MENU_ITEM_SWITCHTO = 2;
    private static final int CONTEXT_MENU_ITEM_UNINSTALL = 3;

    // Importance assigned to processes treated as system processes
    private static final int IMPORTANCE_SYSTEM = 0;

    // Processes treated as system processes (hidden unless system processes are shown)
    private static final String SYSTEM_PROCESSES = "^(system)|(android.process.acore)|(android.process.media)|(com.android.phone)|(com.google.process.gapps)$";

    // Other various constants
    private static final int MAX_TASKS = 500;
    private static final String TAG = "Batteryminder";
    /**
     * This is the only message the handler uses. Immediate and delayed posts both carry it, so
     * removeMessages in onPause clears every pending refresh.
     */
    private static final int MESSAGE_UPDATE_TASKS = 0;
    /**
     * Delay in milliseconds between scheduled refreshes.
     */
    private static final int UPDATE_INTERVAL = 5000;

    /**
     * Whether system processes are listed. The options menu toggles it, and each refresh reads it.
     */
    private boolean                 mSystemProcesses;
    private TaskAdapter             mTaskAdapter;
    /**
     * Names of every running process from the latest refresh, system ones included; each refresh
     * replaces it with a new list.
     */
    private ArrayList<String>       mProcessList = new ArrayList<String>();
    
    /**
     * Static and set in onCreate. The adapter and handler reach the services through these fields,
     * so onCreate must run before the first refresh.
     */
    private static ActivityManager  mActivityManager;
    private static PackageManager   mPackageManager;

    /**
     * View holder cached in each row's tag, so a recycled row skips the findViewById lookups.
     */
    private static final class TaskViews
    {
        ImageView icon;
        TextView label;
        TextView pkg;
        TextView info;
    }

    /**
     * One row of the list: a single package running inside a process, with the process's pid,
     * importance and lru copied in. A process that hosts several packages yields several Tasks.
     */
    private static final class Task
    {
        String process;
        int pid;
        int importance;
        int lru;
        String pkg;
        /**
         * Stays empty until getView renders the row and stores the shown label; the kill dialog
         * and toasts read it from here.
         */
        String label = "";

        public Task(String process, int pid, int importance, int lru, String pkg)
        {
            this.process = process;
            this.pid = pid;
            this.importance = importance;
            this.lru = lru;
            this.pkg = pkg;
        }
    }

    /**
     * Adapts the current Task list to rows. setEntries swaps the list, and the caller must then
     * call notifyDataSetChanged.
     */
    private final class TaskAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<Task> mEntries;
        private LayoutInflater mInflater;

    //--------------------------------------------------------------------------
        public TaskAdapter(Context context, ArrayList<Task> entries)
        {
            mContext = context;
            mEntries = entries;
            mInflater = LayoutInflater.from(context);
        }

    //--------------------------------------------------------------------------
        public int getCount()
        {
            return mEntries.size();
        }

    //--------------------------------------------------------------------------
        public Object getItem(int position)
        {
            return mEntries.get(position);
        }

    //--------------------------------------------------------------------------
        public long getItemId(int position)
        {
            // Ids are just positions, so they change as the list is re-sorted.
            return position;
        }

    //--------------------------------------------------------------------------
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TaskViews view;
            Task task = mEntries.get(position);

            // If the view is recycled, just populate the existing view fields.
            // Otherwise, if it is a new view, create it.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.task, parent, false);
                view = new TaskViews();
                view.icon = (ImageView)convertView.findViewById(R.id.icon);
                view.label = (TextView)convertView.findViewById(R.id.label);
                view.pkg = (TextView)convertView.findViewById(R.id.pkg);
                view.info = (TextView)convertView.findViewById(R.id.info);
                convertView.setTag(view);
            }
            else
            {
                view = (TaskViews)convertView.getTag();
            }
            // A package the PackageManager cannot find gets no icon instead of failing the row.
            try
            {
                view.icon.setImageDrawable(mPackageManager.getApplicationIcon(task.pkg));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                view.icon.setImageDrawable(null);
            }

            // The label comes from the package's ApplicationInfo. A missing package shows the
            // "unknown" label string instead.
            try
            {
                view.label.setText(
                    mPackageManager.getApplicationLabel(mPackageManager.getPackageInfo(task.pkg, 0).applicationInfo).toString());
            }
            catch (PackageManager.NameNotFoundException e)
            {
                view.label.setText(mContext.getString(R.string.taskmanager_label_unknown));
            }
            // Stores whichever label was shown, the fallback included, so later dialogs name the
            // task the same way the row does.
            task.label = view.label.getText().toString();
            view.pkg.setText(task.pkg);

            // Maps the importance to its text. IMPORTANCE_SYSTEM is the value the handler assigned
            // to matched system processes, and any value with no case shows the unknown text.
            switch (task.importance)
            {
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                    view.info.setText(mContext.getString(R.string.taskmanager_importance_background));
                    break;
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                    view.info.setText(mContext.getString(R.string.taskmanager_importance_empty));
                    break;
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                    view.info.setText(mContext.getString(R.string.taskmanager_importance_foreground));
                    break;
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                    view.info.setText(mContext.getString(R.string.taskmanager_importance_service));
                    break;
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                    view.info.setText(mContext.getString(R.string.taskmanager_importance_visible));
                    break;
                case IMPORTANCE_SYSTEM:
                    view.info.setText(mContext.getString(R.string.taskmanager_importance_system));
                    break;
                default:
                    view.info.setText(mContext.getString(R.string.taskmanager_package_unknown));
                    break;
            }
            return convertView;
        }
    //--------------------------------------------------------------------------
        public void setEntries(ArrayList<Task> entries)
        {
            mEntries = entries;
        }
    //--------------------------------------------------------------------------
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets the static service references before any refresh can run; onResume, which posts the
        // first refresh, comes after onCreate.
        mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        mPackageManager = getPackageManager();
        mSystemProcesses = false;

        ListView listView = getListView();
        listView.setFastScrollEnabled(true);
        // Keep the scroll bar from fading out where the platform supports it
        try
        {
            // Any failure here, such as the method being absent, is ignored.
            ListView.class.getMethod("setScrollbarFadingEnabled", boolean.class).invoke(listView, false);
        }
        catch (Exception e) {}

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Taps on rows marked IMPORTANCE_SYSTEM do nothing, so system processes cannot be
                // killed from here.
                final Task task = (Task)parent.getItemAtPosition(position);
                if (task.importance != IMPORTANCE_SYSTEM)
                {
                    new AlertDialog.Builder(TaskManager.this)
                        .setMessage(
                            String.format(
                                getString(R.string.taskmanager_kill_confirm_message),
                                task.label))
                        .setPositiveButton(R.string.taskmanager_kill_confirm_yes,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        // restartPackage is the call used to kill, and any
                                        // exception it throws shows an error toast instead. On
                                        // success an immediate refresh follows, so the list
                                        // updates without waiting for the next run.
                                        mActivityManager.restartPackage(task.pkg);
                                        mUpdateTasksHandler.sendEmptyMessage(MESSAGE_UPDATE_TASKS);
                                        Toast.makeText(
                                            TaskManager.this,
                                            String.format(
                                                getString(R.string.taskmanager_kill_success),
                                                task.label),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                        Log.i(TAG, "Task '" + task.label + "' (" + task.pkg + ") killed by user");
                                    }
                                    catch (Exception e)
                                    {
                                        Toast.makeText(
                                            TaskManager.this,
                                            getString(R.string.taskmanager_kill_error),
                                            Toast.LENGTH_LONG)
                                            .show();
                                        Log.w(TAG, "Unable to kill task '" + task.label + "' (" + task.pkg + ")");
                                    }
                                }
                            })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        })
                        .show();
                }
            }
        });
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Starts the refresh loop; the handler reposts itself after each run.
        mUpdateTasksHandler.sendEmptyMessage(MESSAGE_UPDATE_TASKS);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the loop while the activity is paused by dropping the pending refresh.
        mUpdateTasksHandler.removeMessages(MESSAGE_UPDATE_TASKS);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The title starts empty and is set in onMenuOpened each time the menu opens, so it
        // matches the current toggle.
        menu.add(0, MENU_ITEM_SYSTEM_PROCESSES, 0, "")
            .setIcon(android.R.drawable.ic_menu_manage);
        return true;
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onMenuOpened(int, android.view.Menu)
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        menu.getItem(0).setTitle(mSystemProcesses ? R.string.taskmanager_menu_hide_system_tasks :
            R.string.taskmanager_menu_show_system_tasks);
        return super.onMenuOpened(featureId, menu);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;

        switch (item.getItemId())
        {
            case MENU_ITEM_SYSTEM_PROCESSES :
                // Flips the filter and refreshes at once instead of waiting for the next scheduled
                // run.
                mSystemProcesses = !mSystemProcesses;
                mUpdateTasksHandler.sendEmptyMessage(MESSAGE_UPDATE_TASKS);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Takes the row from the adapter at the long-pressed position.
        Task task = (Task)getListAdapter()
            .getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
        menu.add(0, CONTEXT_MENU_ITEM_KILL, 0, R.string.taskmanager_contextmenu_kill)
            .setEnabled(task.importance != IMPORTANCE_SYSTEM);
        menu.add(0, CONTEXT_MENU_ITEM_APPINFO, 0, R.string.taskmanager_contextmenu_appinfo);
        // Switching is offered only for other packages whose importance is background, foreground
        // or visible. Service, empty and system entries, and this app itself, get a disabled item.
        boolean enableSwitchto =
            (!task.pkg.equals(getPackageName())) && ((task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) ||
             (task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ||
             (task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE));
        menu.add(0, CONTEXT_MENU_ITEM_SWITCHTO, 0, R.string.taskmanager_contextmenu_switchto)
            .setEnabled(enableSwitchto);
        menu.add(0, CONTEXT_MENU_ITEM_UNINSTALL, 0, R.string.taskmanager_contextmenu_uninstall)
            .setEnabled(task.importance != IMPORTANCE_SYSTEM);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Reads the same row the menu was built for, using the position in the menu info.
        Task task = (Task)getListAdapter()
            .getItem(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
        Intent intent;
        switch (item.getItemId())
        {
            case CONTEXT_MENU_ITEM_KILL :
                try
                {
                    // Same kill path as the tap dialog, but without the confirmation step.
                    mActivityManager.restartPackage(task.pkg);
                    mUpdateTasksHandler.sendEmptyMessage(MESSAGE_UPDATE_TASKS);
                    Toast.makeText(this, String.format(getString(R.string.taskmanager_kill_success), task.label),
                        Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "Task '" + task.label + "' (" + task.pkg + ") killed by user");
                }
                catch (Exception e)
                {
                    Toast.makeText(this, getString(R.string.taskmanager_kill_error), Toast.LENGTH_LONG).show();
                    Log.w(TAG, "Unable to kill task '" + task.label + "' (" + task.pkg + ")");
                }
                break;
            case CONTEXT_MENU_ITEM_APPINFO :
                try
                {
                    // Opens the platform settings screen for the package, passing its name under
                    // both extra keys. If the activity cannot be started, an error toast is shown.
                    intent = new Intent(Intent.ACTION_MAIN)
                        .setClassName("com.android.settings", "com.android.settings.InstalledAppDetails")
                        .putExtra("com.android.settings.ApplicationPkgName", task.pkg)
                        .putExtra("pkg", task.pkg);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    Toast.makeText(this, getString(R.string.taskmanager_appinfo_error), Toast.LENGTH_LONG).show();
                    Log.w(TAG, "Unable to launch application info");
                }
                break;
            case CONTEXT_MENU_ITEM_SWITCHTO:
                ComponentName app = null;
                // Scans up to MAX_TASKS running tasks for one whose top activity belongs to the
                // package; if several match, the last one in the list is used.
                List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(MAX_TASKS);
                for (ActivityManager.RunningTaskInfo t : tasks)
                {
                    if (t.topActivity.getPackageName().equals(task.pkg))
                    {
                        app = t.topActivity;
                    }
                }
                if (app == null)
                {
                    Toast.makeText(this, getString(R.string.taskmanager_switchto_error), Toast.LENGTH_LONG).show();
                    Log.w(TAG, "Unable to switch to task '" + task.label + "' (" + task.pkg + ")");
                }
                else
                {
                    try
                    {
                        // Launches the found top activity by its explicit component.
                        intent = new Intent(Intent.ACTION_MAIN)
                            .setClassName(app.getPackageName(), app.getClassName());
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, getString(R.string.taskmanager_switchto_error), Toast.LENGTH_LONG).show();
                        Log.w(TAG, "Unable to switch to task '" + task.label + "' (" + task.pkg + ")");
                    }
                }
                break;
            case CONTEXT_MENU_ITEM_UNINSTALL :
                try
                {
                    // Hands a "package:" URI followed by the package name to the package
                    // installer's uninstall screen.
                    intent = new Intent(Intent.ACTION_DELETE)
                        .setClassName("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity")
                        .setData(Uri.parse("package:" + task.pkg));
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    Toast.makeText(this, getString(R.string.taskmanager_uninstall_error), Toast.LENGTH_LONG).show();
                    Log.w(TAG, "Unable to launch application uninstaller");
                }
                break;
            default :
                break;
        }
        // After handling, returns the result of the superclass call.
        return super.onContextItemSelected(item);
    }

    /**
     * Message handler that updates the task entries periodically
     */
    Handler mUpdateTasksHandler = new Handler()
    {
        // One refresh rebuilds the Task list from the running processes, hands it to the adapter
        // and schedules the next run. If the process query returns null, the list is left empty.
        public void handleMessage(Message msg)
        {
            ArrayList<Task> tasks = new ArrayList<Task>();
            List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();

            if (processes != null)
            {
                mProcessList = new ArrayList<String>();
                for (ActivityManager.RunningAppProcessInfo p: processes)
                {
                    mProcessList.add(p.processName);
                    // Overwrites the importance in the returned info, so the sort and the row text
                    // both treat the process as system.
                    if (p.processName.matches(SYSTEM_PROCESSES))
                    {
                        p.importance = IMPORTANCE_SYSTEM;
                    }
                }

                Collections.sort(processes, new Comparator<ActivityManager.RunningAppProcessInfo>()
                {
                    @Override
                    public int compare(ActivityManager.RunningAppProcessInfo e1, ActivityManager.RunningAppProcessInfo e2)
                    {
                        // Sorts by importance descending, then by lru descending. With platform
                        // values foreground 100 and background 400, compare(foreground,
                        // background) gives 400 − 100 = 300, so background rows come first and
                        // system entries, at 0, come last.
                        return e1.importance == e2.importance ? e2.lru - e1.lru : e2.importance - e1.importance;
                    }});

                for (ActivityManager.RunningAppProcessInfo p: processes)
                {
                    // System processes are skipped unless the toggle is on. The name is matched
                    // again here; the overwritten importance is not checked.
                    if (mSystemProcesses || !p.processName.matches(SYSTEM_PROCESSES))
                    {
                        // Adds one Task per package in the process, all sharing its pid,
                        // importance and lru.
                        for (String pkg: p.pkgList)
                        {
                            tasks.add(new Task(p.processName, p.pid, p.importance, p.lru, pkg));
                        }
                    }
                }
            }
            // The first run creates and attaches the adapter; later runs replace its entries and
            // notify the list.
            if (mTaskAdapter == null)
            {
                mTaskAdapter = new TaskAdapter(TaskManager.this, tasks);
                setListAdapter(mTaskAdapter);
            }
            else
            {
                mTaskAdapter.setEntries(tasks);
                mTaskAdapter.notifyDataSetChanged();
            }
            // Reposted after every run, so it repeats every UPDATE_INTERVAL until onPause removes
            // it.
            mUpdateTasksHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_TASKS, UPDATE_INTERVAL);
        }
    };

    /**
     * Runs the ps command and logs each output line, then the accumulated text, at debug level. An
     * IOException prints a stack trace, and the reader, if opened, is closed in finally.
     */
    void getProcessInfo()
    {
        BufferedReader in = null;
        try
        {
            Process process = Runtime.getRuntime().exec(new String[]{"ps"});
            in = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            String line;
            String output = null;
            while ((line = in.readLine()) != null)
            {
                Log.d(TAG, "line=" + line);
                output += line + "\n";
            }
            Log.d(TAG, "output: " + output);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

}
