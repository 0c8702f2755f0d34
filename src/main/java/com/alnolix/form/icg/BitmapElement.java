package com.alnolix.form.icg;

import java.io.Serializable;

/**
 * BitmapElement.java
 * 
 * A bitmap element of an ICG form, holding its image path, position and size.
 */

public class BitmapElement implements Serializable, IcgConst {

   private String bmpname;
   private int x;
   private int y;
   private int cx;
   private int cy;

   public BitmapElement()	{
	init();
   }
 	
   private void init()	{
	bmpname = "" ;
	x = 0;
	y = 0;
	cx = 0;
	cy = 0;
   }

   /**
    *
    * Set the default values 
    */
   public void setDefault()	{
	init();
   }

   /**
    * @param name    the path for image
    */
   public void setImagePath(String name)	{
	bmpname = name;
   }

   public String getImagePath()	{
	return bmpname;
   }

   /**
    * @param a    X coordinate
    */
   public void setX(int a)	{
	x = a;
   }

   public int getX()	{
	return x;
   }

   /**
    * @param a    Y coordinate
    */
  public void setY(int a)	{
	y = a;
   }

   public int getY()	{
	return y;
   }

   /**
    * @param a    width of the bitmap
    */
  public void setCX(int a)	{
	cx = a;
   }

   public int getCX()	{
	return cx;
   }

   /**
    * @param a    height of the bitmap
    */
  public void setCY(int a)	{
	cy = a;
   }

   public int getCY()	{
	return cy;
   }

   /**
    * Writes one ICG line in the form "Bitmap->[file:name][x:..][y:..][cx:..][cy:..]" followed by
    * the platform line separator.
    */
   public String toString() {
 	StringBuffer buf = new StringBuffer();
        buf.append(BMP_PATH); buf.append(bmpname);  buf.append(EBR);
	buf.append(X + x); buf.append(EBR);
        buf.append(Y + y); buf.append(EBR);
        buf.append(CX + cx); buf.append(EBR);
	buf.append(CY + cy); buf.append(EBR);
        buf.append(newline);
        return buf.toString();
   }
}
