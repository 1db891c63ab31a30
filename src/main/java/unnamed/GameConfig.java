/*
 * Global settings shared as static fields: server and province name lists, screen size and layout
 * spacing, sound, music and vibration switches, and three five-entry color tables that are read
 * with the same index.
 */
package unnamed;

public final class GameConfig
{
  public static final String[] serverNames = { "外服测试" };
  public static final String[] provinceNames = { "丰足冀州", "铁血凉州", "广阔荆州", "天府益州" };
  public static int cellSize = 70;
  public static int margin = 8;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static boolean musicEnabled = false;
  public static int displayMode = 1;
  public static int playerCountOption = 0;
  public static boolean soundEnabled = true;
  public static boolean vibrateEnabled = true;
  
  public static final int[] teamColors = { 14024704, 16751515, 16711680, 14024704, 0 };
  public static final int[] teamColorsAlt = { 15531, 34047, 19930, 15531, 0 };
  public static final int[] teamColorsLight = { 16759296, 16777215, 16776192, 16759296, 0 };
}
