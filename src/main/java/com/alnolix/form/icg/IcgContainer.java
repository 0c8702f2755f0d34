/*
 * Keeps one process-wide Vector of form elements in a static field and writes it to or reads it
 * from a file with Java object serialization. getSerializedICG replaces the shared vector with
 * what it reads, so callers holding the old reference no longer see the current one; updateVector
 * does the same by direct assignment. Reading passes every class named in the stream through
 * isFormClass before it is resolved.
 */
package com.alnolix.form.icg;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Vector;

public class IcgContainer  {

   /**
    * Starts empty and is shared by every caller of this class.
    */
   private static Vector vector  = new Vector();

   public static Vector getICGVector()    {
	return vector;
   }

   /**
    * Replaces the stored vector.
    *
    * @param a    takes the new vector
    */
   public static void updateVector(Vector a)    {
	vector = a;
   }

   public static boolean serializeICG(String fname)        {

        // set to true if Serialization is successful.
        boolean ret = false;

        FileOutputStream fos = null;

        ObjectOutputStream obj_out = null;

        try     {
            // An existing file at fname is overwritten.
            fos= new FileOutputStream(fname);
            obj_out = new ObjectOutputStream(fos);
            obj_out.writeObject(vector);
            // ret is set before flush(), so a flush failure still reaches the IOException handler,
            // which resets it to false.
            ret = true;
	    obj_out.flush();
        }
        catch(NotSerializableException e)       {
            System.out.println("Not serializable exception "+e.getMessage());
            ret = false;
        }
        catch(FileNotFoundException e4)        {
            ret = false;
            e4.printStackTrace();
        }
        catch(IOException e3)        {
            ret = false;
            e3.printStackTrace();
        }
        finally {
            try {
                    fos.close();
                    obj_out.close();
                }
            catch(Exception e)    { }
        }
        return ret;
   }

   public static Vector getSerializedICG(String fname)     {

        FileInputStream fis = null;
        try     {
            fis= new FileInputStream(fname);
        }
        catch(FileNotFoundException e2) {
            e2.printStackTrace();
            return null;
        }
        
        ObjectInputStream obj_in = null;
        try     {
            // This subclass checks each class descriptor met during readObject; a name outside the
            // accepted list throws InvalidClassException, which the IOException handler there
            // turns into a null return.
            obj_in = new ObjectInputStream(fis) {
                protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!isFormClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(),
                                "Unexpected class in form file");
                    }
                    return super.resolveClass(desc);
                }
            };
        }
        catch(IOException e4)    {
            e4.printStackTrace();
            return null;
        }

        System.out.println(fname);
        try     {
            // On success the static vector is replaced, so later getICGVector calls return the
            // deserialized contents; on any failure the previous vector is kept.
            vector = (Vector) obj_in.readObject();
        }
        catch(IOException e4)    {
            e4.printStackTrace();
            return null;
        }
        catch(ClassNotFoundException e3)        {
            e3.printStackTrace();
            return null;
        }

        System.out.println("Vector size " + vector.size());
        return vector;
   }

   private static boolean isFormClass(String name) {
        if (name.startsWith("com.alnolix.form.icg.")
                || name.startsWith("[Lcom.alnolix.form.icg.")) {
            return true;
        }
        if (name.length() == 2 && name.charAt(0) == '[') {
            return true; // arrays of primitives
        }
        // Only exact matches pass here, so other JDK classes, including subclasses of Number other
        // than those listed, are refused.
        return name.equals("java.util.Vector")
                || name.equals("[Ljava.lang.Object;")
                || name.equals("java.lang.String")
                || name.equals("[Ljava.lang.String;")
                || name.equals("java.lang.Number")
                || name.equals("java.lang.Integer")
                || name.equals("java.lang.Long")
                || name.equals("java.lang.Short")
                || name.equals("java.lang.Byte")
                || name.equals("java.lang.Boolean")
                || name.equals("java.lang.Character");
   }
}
