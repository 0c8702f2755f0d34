/*
 * Defines nine parse states numbered 0 to 8 and two transition tables; row i belongs to the state
 * whose value is i, and each seven-column row starts by repeating that state. Tracks only advance
 * T1, T2, T3 in order, FINAL is entered only from an ENDT state, and ERROR leads only to itself.
 */
package com.syvivia;

public interface MagStripeFormat
{
	public final static	int	START	= 0;
	public final static	int	T1	    = 1;
	public final static	int	ENDT1	= 2;
	public final static	int	T2	    = 3;
	public final static	int	ENDT2   = 4;
	public final static	int	T3	    = 5;
	public final static	int	ENDT3   = 6;
	public final static	int	FINAL	= 7;
	public final static	int	ERROR	= 8;
	
	public final static	int[][]	STATE_TRANSITIONS_LENIENT =
	{
		{	START,  T1,	 ERROR,  T2,	T3,	 ERROR,  ERROR },
		{   T1,  	ERROR,  ENDT1,  T1,	T1, 	ERROR,  T1    },
		{   ENDT1,  ERROR,  ERROR,  T2,	T3,	 FINAL,  ERROR },
		{   T2,  	ERROR,  ENDT2,  T2,	T2,	 ERROR,  T2    },
		{   ENDT2,  ERROR,  ERROR,  ERROR,  T3,	 FINAL,  ERROR },
		{   T3,  	ERROR,  ENDT3,  T3,	T3,	 ERROR,  T3    },
		{   ENDT3,  ERROR,  ERROR,  ERROR,  ERROR,  FINAL,  ERROR },
		{   FINAL,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR },
		{   ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR }
	};
	
	/**
	 * Differs from the lenient table only in columns 3 and 4 of the T1, T2 and T3 rows, which lead
	 * to ERROR here instead of staying in the same track.
	 */
	public final static	int[][]	STATE_TRANSITIONS =
	{
		{	START,  T1,	 ERROR,  T2,	T3,	 ERROR,  ERROR },
		{   T1,  	ERROR,  ENDT1,  ERROR,	ERROR, 	ERROR,  T1    },
		{   ENDT1,  ERROR,  ERROR,  T2,	T3,	 FINAL,  ERROR },
		{   T2,  	ERROR,  ENDT2,  ERROR,	ERROR,	 ERROR,  T2    },
		{   ENDT2,  ERROR,  ERROR,  ERROR,  T3,	 FINAL,  ERROR },
		{   T3,  	ERROR,  ENDT3,  ERROR,	ERROR,	 ERROR,  T3    },
		{   ENDT3,  ERROR,  ERROR,  ERROR,  ERROR,  FINAL,  ERROR },
		{   FINAL,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR },
		{   ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR,  ERROR }
	};
}
