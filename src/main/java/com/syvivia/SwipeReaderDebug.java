/*
 * Prints each debug message to standard output and appends it to SwipeReaderDebug.log in the
 * working directory. The file is reopened and closed on every call, and any failure is silently
 * ignored.
 */
package com.syvivia;

import java.io.FileWriter;
import java.io.PrintWriter;

public class SwipeReaderDebug {

	public static void debugMsg(String str) {
		try {
			String fileName = "SwipeReaderDebug.log";

			System.out.println(str);
			FileWriter fout = new FileWriter(fileName, true);
			PrintWriter pout = new PrintWriter(fout);
			pout.println(str);
			pout.close();
		}
		catch (Exception e) {
		}
	}

	public static void debugMsg() {
		try {
			System.out.println();
			FileWriter fout = new FileWriter("SwipeReaderDebug.log", true);
			PrintWriter pout = new PrintWriter(fout);
			pout.println();
			pout.close();
		}
		catch (Exception e) {
		}
	}

}
