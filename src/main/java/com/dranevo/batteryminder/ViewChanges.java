/*
 * Shows the bundled "changes.txt" asset as text, in an activity with the launcher icon on the left
 * of its title.
 */
package com.dranevo.batteryminder;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity for viewing all latest changes made to Batteryminder.
 */
public class ViewChanges extends Activity
{
    private static final String CHANGES_FILE = "changes.txt";
    private static final int CHANGES_MAX_LENGTH = 20000;

    /* (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle) */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, so the feature drawable is set only
        // after the layout.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.changes);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);

        byte[] changesBuf = new byte[CHANGES_MAX_LENGTH];
        int read = 0;
        // Reads at most CHANGES_MAX_LENGTH bytes in a single read; try-with-resources closes the
        // stream.
        try (InputStream file = getAssets().open(CHANGES_FILE))
        {
            read = file.read(changesBuf, 0, CHANGES_MAX_LENGTH);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        TextView changes = (TextView)findViewById(R.id.changes);
        // Decodes only the bytes read, using the platform default charset. If opening the asset
        // fails, read stays 0 and the text is empty.
        changes.setText(new String(changesBuf, 0, read));
    }
}
