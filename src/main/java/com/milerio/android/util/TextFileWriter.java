/*
 * Writes a string to a file, replacing any existing contents, through FileUtils.openFileOutput and
 * a buffered writer using the platform default charset.
 */
package com.milerio.android.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Objects;

public class TextFileWriter 
{
 
    public static void writeText(File file, String text) throws IOException
    {
        try(OutputStream out = FileUtils.openFileOutput(file);)
        {
            @SuppressWarnings("resource")
            OutputStreamWriter streamWriter = new OutputStreamWriter(Objects.requireNonNull(out));
            
            // Closing the buffered writer also closes the stream writer and out, and the outer try
            // then closes out again.
            try(BufferedWriter bufWriter = new BufferedWriter(streamWriter);)
            {
                bufWriter.write(text);
                bufWriter.flush();
            }
        }     
    }

}
