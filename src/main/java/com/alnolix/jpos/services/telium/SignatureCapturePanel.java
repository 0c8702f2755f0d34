/*
 * Draws a captured signature as connected line segments, skipping the gaps where a point with x of
 * -1 marks a new stroke. If any point falls outside the panel, both axes are scaled down by the
 * same factor so the whole signature fits.
 */
package com.alnolix.jpos.services.telium;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;

public class SignatureCapturePanel extends Panel
{
	public static boolean	RTE	= false;
	private Point		_Points[];
	   
    public SignatureCapturePanel()
    { 
		setLayout(new FlowLayout());		
		_Points = null;
    }
    
    @Override
    public Dimension preferredSize()
	{
		// Asks for a fixed 300 by 200 pixel area whatever points are set.
		return new Dimension(300, 200);	    	
   	}
   	
    public void drawPoints(Point[] points)
    {
    	_Points = points;
    	this.repaint();
  	}

   	public void clearPoints()
	{
		// Unlike drawPoints, this requests no repaint, so the old drawing stays until the next
		// paint.
		_Points = null;
	}
	
    @Override
    public void paint(Graphics g)
    {
		float	ratioX = 1, ratioY = 1;

		// Arrays of four or fewer points draw nothing, and element 0 is never read: the maxima
		// start at element 1.
		if (_Points != null && _Points.length > 4)
		{			
			//find maxX, maxY
			int	maxX = _Points[1].x, maxY = _Points[1].y;

			for (int i = 2; i < _Points.length; i ++)
			{
				if (maxX	< _Points[i].x)
					maxX	= _Points[i].x;				

				if (maxY	< _Points[i].y)
					maxY	= _Points[i].y;		
			}
			

			// For example, maxX 600 and maxY 150 on a 300 by 200 panel give ratioX 0.5 and ratioY
			// 1.333, and both then become 0.5.
			if ((maxY > getHeight()) || (maxX > getWidth()))
			{
				ratioX = (float)getWidth() / maxX;
				ratioY = (float)getHeight() / maxY;
			}
			
			// The smaller ratio is used on both axes to keep the signature's proportions.
			if (ratioX < ratioY)
				ratioY	= ratioX;
			else
				ratioX	= ratioY;	
			
			g.setColor(Color.blue);

			int x1=0, x2=0, y1=0, y2=0;
			
			for (int i = 2; i < _Points.length; i ++)
			{
				x1 = _Points[i-1].x;
				y1 = _Points[i-1].y;

				// x == -1 marks a new stroke; skip the connecting line
				if (_Points[i].x == -1)
				{
					// Skipping ahead leaves out the segments into and out of the marker, so the
					// next line starts at the point after it.
					i ++;
				}
				else
				{
					g.drawLine((int)(x1 * ratioX), (int)(y1 * ratioY), (int)(_Points[i].x * ratioX), (int)(_Points[i].y * ratioY));		
				}
			}
		}	
    }
}
