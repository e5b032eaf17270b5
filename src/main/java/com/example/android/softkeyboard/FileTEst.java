/*
 * Saves and loads text under a given name in the app's private file storage, encoded as UTF-8,
 * using the Context passed to the constructor. The settings screen uses these files to hold
 * presets as key=value; text. readFromFile never throws: errors are logged and whatever was read
 * is returned.
 */
package com.example.android.softkeyboard;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Configuration preset files, kept in the app's private files under the preset's name.
 */
public class FileTEst
{
    static String TAG = "FileTEst";

    private Context context;

    public FileTEst(Context context)
    {
        this.context = context;
    }

    public void writeToFile(String data, String name) throws IOException
    {
        // MODE_PRIVATE replaces a file of the same name instead of appending, so each save
        // overwrites the whole preset.
        Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
        try
        {
            writer.write(data);
        }
        finally
        {
            // Closing in finally flushes the encoded text to the file and releases it even when
            // write throws.
            writer.close();
        }
    }

    // Gives "" for a preset never saved
    public String readFromFile(String name)
    {
        StringBuilder data = new StringBuilder();
        try
        {
            Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8");
            try
            {
                char[] buffer = new char[1024];
                int count;
                // read returns -1 at the end of the file, which ends the loop; each pass appends
                // only the count chars actually filled.
                while ((count = reader.read(buffer)) > 0)
                {
                    data.append(buffer, 0, count);
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "No preset " + name);
        }
        catch (IOException e)
        {
            // On any other read error, the chars read before the failure are still returned.
            Log.e(TAG, e.toString());
        }
        return data.toString();
    }
}
