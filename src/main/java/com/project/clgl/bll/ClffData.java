/*
 * Holds static values shared across the whole app; clearData resets the strings to empty and the
 * total to 0.
 */
package com.project.clgl.bll;

public class ClffData {
	public static double currentTotal;
	public static String currentJhs;
	public static String currentSls;
	public static String currentClbm;
	public static String currentClmc;
	public static void clearData(){
		 currentClmc = "";
		 currentClbm = "";
		 currentJhs ="";
		 currentSls = "";
		 currentTotal = 0;
	}
}
