package com.quanotro.ia.installprereqs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * This class is used for modifying the properties file
 * (i.e. removing or adding properties, without reformatting the file's comments)
 *
 */
public class PropertiesFile
{
    /**
     * filename propertiesFileName
     */
    private String filename;

    /**
     * tempfile temporary file name
     */
    private String tempfile;

    /**
     * PropertiesFile
     * @param filename String
     */
    PropertiesFile( String filename )
    {
        // The temp file sits beside the target. An existing file with that name is overwritten.
        this.filename = filename;
        tempfile = filename + ".tempoutput";
    }

    /**
     * isDirtyLine
     * @param line String
     * @param list List
     * @return true if the line starts with one of the given entries
     */
    private boolean isDirtyLine(String line, List<String> list)
    {
        for (int i=0; i<list.size(); i++)
        {
            // This is a prefix match on the trimmed line, so entry "DB_HOST" also matches
            // "DB_HOST_OLD=1". Lines already commented start with "#" and match only an entry that
            // itself starts with "#".
            if (line.trim().startsWith(list.get(i)))
                return true;
        }
        return false;
    }

    /**
     * comments out a set of properties in the file
     * @param list a List
     */
    public void removeProperties( List<String> list )
    {
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(filename));
            FileWriter fowriter = new FileWriter(tempfile);

            String line;
            while ( (line=bufferedReader.readLine()) != null )
            {
                // Matching lines are commented out, not dropped, so the original text stays in the
                // file.
                if ( isDirtyLine(line, list) )
                    fowriter.write("## commented by installer ## ");

                fowriter.write(line);
                // Every line is written with a "\n" ending, whatever the original line endings
                // were.
                fowriter.write( "\n" );
                fowriter.flush();
            }
            fowriter.close();
            bufferedReader.close();

            // delete the old file
            File file = new File(filename);
            // The original is deleted before the rename, because renaming onto an existing file
            // fails on some platforms.
            file.delete();

            // rename the tempoutput file to the original file name
            File file2 = new File(tempfile);
            file2.renameTo(file);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * adds properties to the file
     * @param header String
     * @param prop Properties
     */
    public void addProperties( String header, Properties prop )
    {
        try {
            // Opens in append mode. Entries are written raw as key=value, without Properties
            // escaping, in no particular order.
            FileWriter fowriter = new FileWriter(filename, true); // true to append
            // The header is written as given, so it needs its own comment marker to be read as a
            // comment.
            fowriter.write("\n\n" + header + "\n" );
            fowriter.flush();
            Enumeration en = prop.propertyNames();
            while ( en.hasMoreElements() )
            {
                String key = (String)en.nextElement();
                String value = prop.getProperty(key);
                fowriter.write( key + "=" + value + "\n" );
                fowriter.flush();
            }
            fowriter.write( "\n" );
            fowriter.flush();
            fowriter.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }
}
