/*
 * Static variables shared between screens: the chosen dungeon name plus sixteen per-column
 * visibility flags, kept process-wide rather than per screen.
 */
package jp.s4x.nanakamonster;

//画面間で共有する変数の定義場所
public class Session {

	/**
	 * Starts empty until a dungeon is chosen.
	 */
	public static String selectedDungeon= "";
	/**
	 * One flag per table column, indices 0 through 15, and each starts true so every column is
	 * shown at first.
	 */
	public static boolean visible_col0=true;
	public static boolean visible_col1=true;
	public static boolean visible_col2=true;
	public static boolean visible_col3=true;
	public static boolean visible_col4=true;
	public static boolean visible_col5=true;
	public static boolean visible_col6=true;
	public static boolean visible_col7=true;
	public static boolean visible_col8=true;
	public static boolean visible_col9=true;
	public static boolean visible_col10=true;
	public static boolean visible_col11=true;
	public static boolean visible_col12=true;
	public static boolean visible_col13=true;
	public static boolean visible_col14=true;
	public static boolean visible_col15=true;
	

	 
	
	
}
