/*
 * Shows a multi-choice dialog pre-ticked from the stored string and, on OK, rebuilds that string
 * from the ticks. onPrepareDialogBuilder fills mClickedDialogEntryIndices and the dialog's
 * listener keeps it current. onDialogClosed reads that array, so it acts only after a prepare.
 * parseStoredValue is the inverse of the join, and it is public static so the split needs no
 * instance.
 */
package com.dranevo.batteryminder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A list preference whose dialog lets the user tick several entries. The ticked values are
 * stored as one string, in the order of the entries, joined by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference
{
    private static final String SEPARATOR = ",";

    private boolean[] mClickedDialogEntryIndices;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        CharSequence[] entryValues = getEntryValues();
        // Rebuilt each time the dialog opens, so ticks from a cancelled dialog don't carry over.
        // Stored values that match no entry value stay unticked and vanish on the next save.
        mClickedDialogEntryIndices = new boolean[entryValues.length];
        String[] storedValues = parseStoredValue(getValue());
        if (storedValues != null)
            for (String value : storedValues)
                for (int i = 0; i < entryValues.length; i++)
                    if (entryValues[i].toString().equals(value))
                        mClickedDialogEntryIndices[i] = true;

        // The same array is handed to the dialog and written by the listener, so it holds the
        // current ticks when the dialog closes.
        builder.setMultiChoiceItems(getEntries(), mClickedDialogEntryIndices, new DialogInterface.OnMultiChoiceClickListener()
        {
            public void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                mClickedDialogEntryIndices[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // A cancelled dialog, or a close with no prior prepare, changes nothing.
        if (positiveResult && mClickedDialogEntryIndices != null)
        {
            CharSequence[] entryValues = getEntryValues();
            StringBuilder value = new StringBuilder();
            // Joins in entry order, whatever order the user ticked in: entries with values a, b,
            // c, ticked c then a, give "a,c". Nothing ticked gives the empty string.
            for (int i = 0; i < entryValues.length; i++)
                if (mClickedDialogEntryIndices[i])
                    value.append(value.length() > 0 ? SEPARATOR : "").append(entryValues[i]);
            // The value is stored only if the change listener accepts it.
            if (callChangeListener(value.toString()))
                setValue(value.toString());
        }
    }

    /**
     * Splits a stored value back into the ticked values; null or empty gives null.
     */
    public static String[] parseStoredValue(String value)
    {
        // isEmpty treats null and "" alike, so an empty selection reads back as null rather than
        // as one empty value.
        if (TextUtils.isEmpty(value))
            return null;
        return value.split(SEPARATOR);
    }
}
