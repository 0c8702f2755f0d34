/*
 * Builds a multi-line, readable report on a file: existence, read and write access, its path
 * forms, URL, parent, type flags, hidden flag, modification time and length. Both constructors
 * only wrap a File; the file system is queried each time toString() runs, so the report reflects
 * the file's state at that moment.
 */
package com.alnolix.form.icg;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Describes the properties of a file.
 */

public class FileCheck implements IcgConst {

   private File file=null;

    public FileCheck(String filename) {
        file = new File(filename);
    }

    public FileCheck(File f){
      file = f;
    }

    public String toString()    {
       // When the file is missing, the whole report is a single fixed message and no properties
       // are listed.
       if(file.exists())        {
         StringBuffer buf = new StringBuffer();
         buf.append("File ");
         buf.append(file.getName());
         buf.append((file.exists())?" exists.":" does not exist.");
         buf.append(newline);

         buf.append("File priveleges: ");
         buf.append(file.canRead()?"Read." : "not Readable.");
         buf.append(' ');
         buf.append(file.canWrite()?"Write." : "Not writeable.");
         buf.append(newline);

         buf.append("File path:\t");
         buf.append(file.getPath());
         buf.append(newline);
         buf.append("Absolute path:\t");
         buf.append(file.getAbsoluteFile());
         buf.append(newline);

         buf.append("Canonical path: ");
         // Resolving the canonical path can fail with IOException; the failure is written into the
         // report instead of propagating, and the finally block still ends the line.
         try	{
            buf.append(file.getCanonicalPath());
         }
         catch(IOException e) {
             buf.append("IOException occurred!");
         }
         finally	{ buf.append(newline); }

         buf.append("URL:\t");
         try	{
            buf.append(file.toURL());
         }
         catch(MalformedURLException e) {
           buf.append("IOException occurred!");
         }
         finally	{ buf.append(newline); }

         buf.append("Parent directory: ");
         // getParent() returns null for a path with no parent part, and StringBuffer appends that
         // as the text null.
         buf.append(file.getParent());
         buf.append(newline);

         buf.append(file.isAbsolute()? "Abstract path is absolute." : "Abstract path is not absolute.");
         buf.append(newline);

         buf.append(file.isDirectory()? "Abstract path is a directory" : "Abstract path is not a directory.");
         buf.append(newline);

         buf.append(file.isFile()?"Abstract path is a file." : "Abstract path is not a file.");
         buf.append(newline);

         buf.append(file.isHidden()?"File named by this abstract path name is a hidden file." : "Is not a hidden file.");
         buf.append(newline);

         buf.append("Last modified: ");
         // lastModified() is raw milliseconds since the epoch, appended without formatting.
         buf.append(file.lastModified());
         buf.append(newline);

         buf.append("File size = " + file.length() + " kilobytes.");
         buf.append(newline);

         return buf.toString();
       }
       else
         return "ICG File does not exist";
    }

}
