/*
 * Static state shared by every CommonActivity to detect the app leaving or returning to the
 * foreground; initCheckBackground resets all four fields.
 */
package com.quasarel.messengerpal;

public class CheckBackground {

	public static int lastActivityState = 0;
	public static boolean willBackground = true;
	public static long lastResumeTime = 0;
	public static long lastPauseTime = 0;
	
	public static void initCheckBackground()
	{
		lastActivityState = 0;
		willBackground = true;
		lastResumeTime = 0;
		lastPauseTime = 0;
	}
}
