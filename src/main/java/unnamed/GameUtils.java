/*
 * Static helpers shared by the screens: integer percentage and range arithmetic, random rolls, key
 * and string padding, layered rounded frames and bars, digit strip drawing from a sprite sheet,
 * image loading and slicing, and pixel-width line wrapping. The only shared state is one Random
 * instance and the logging switch. Loading failures are logged through logMessage rather than
 * thrown, and leave null slots in the returned arrays.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {

   public static boolean logEnabled = true;

   private static Random random = new Random();

   /**
    * Returns the first index whose entry equals needle, or -1 if none does. A null entry throws.
    */
   public static final int indexOf(String needle, String[] items) {
	   int index = -1;

	   for (int i = 0; i < items.length; i++) {
	      if (items[i].equals(needle)) {
	        index = i;
	        break;
	      }
	   }
	      
	   return index; 
   }

   /**
    * randomInt gives 1 to 100 here, so with chance 30 only rolls 1 to 29 succeed.
    */
   public static final boolean rollPercent(int chance) {
      if(chance <= 0) {
         return false;
      } else if(chance >= 100) {
         return true;
      } else {
         int roll;
         return (roll = randomInt(1, 100)) < chance;
      }
   }

   /**
    * A result that rounds down to 0 is raised to 1. For example, part 1 and total 300 give 100 /
    * 300 = 0, so the method returns 1. A zero part or a zero total returns 0 without dividing.
    */
   public static final int percentOf(int part, int total) {
      if(total != 0 && part != 0) {
         return part * 100 / total == 0?1:part * 100 / total;
      } else {
         return 0;
      }
   }

   /**
    * Both ends are inclusive and the bounds may be given in either order.
    */
   public static final boolean inRange(int value, int bound1, int bound2) {
      return bound1 > bound2?value >= bound2 && value <= bound1:value >= bound1 && value <= bound2;
   }

   /**
    * Same floor of 1 as percentOf: value 3 at 10 percent gives 0, which becomes 1.
    */
   public static final int scalePercent(int value, int percent) {
      if(percent != 0 && value != 0) {
         return value * percent / 100 == 0?1:value * percent / 100;
      } else {
         return 0;
      }
   }

   /**
    * Keys shorter than six characters are padded with underscores and then lowercased, so "Ab"
    * becomes "ab____". Longer keys are only lowercased.
    */
   public static final String normalizeKey(String key) {
      if(key.length() < 6) {
         StringBuffer buffer;
         (buffer = new StringBuffer()).setLength(6);

         for(int i = 0; i < 6; ++i) {
            if(i < key.length()) {
               buffer.setCharAt(i, key.charAt(i));
            } else {
               buffer.setCharAt(i, '_');
            }
         }

         return buffer.toString().toLowerCase();
      } else {
         return key.toLowerCase();
      }
   }

   public static final void drawShadowText(Graphics g, String text, int x, int y, int anchor, int shadowColor, int color, boolean unused) {
      g.setColor(shadowColor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Returns the text before the first underscore (char 95), or the whole text if it has none.
    */
   public static final String stripSuffix(String text) {
      String result = text;

      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) == 95) {
            result = text.substring(0, i);
            break;
         }
      }

      return result;
   }

   /**
    * Each colour draws one ring inset by its index, so six colours give six nested rings. Outer
    * rings use corner radius 7. The last colour uses radius 3 and is filled when filled is true.
    */
   public static final void drawFrame(Graphics g, int x, int y, int width, int height, int[] colors, boolean filled, boolean unused) {
      for(int i = 0; i < colors.length; ++i) {
         g.setColor(colors[i]);
         if(i == colors.length - 1) {
            if(filled) {
               g.fillRoundRect(x + i, y + i, width - i * 2 + 1, height - i * 2 + 1, 3, 3);
            } else {
               g.drawRoundRect(x + i, y + i, width - i * 2, height - i * 2, 3, 3);
            }
         } else {
            g.drawRoundRect(x + i, y + i, width - i * 2, height - i * 2, 7, 7);
         }
      }

   }

   public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
      drawFrame(g, x, y, width, height, AnchoredWidget.borderColors, true, false);
   }

   /**
    * A count of 0 or less draws nothing, which also avoids dividing by zero. The thumb height is
    * (height + 1) / count. A position equal to count is drawn at the bottom, and a negative or
    * larger position leaves only the background.
    */
   public static final void drawBar(Graphics g, int x, int y, int width, int height, int position, int count) {
      if(count > 0) {
         g.setColor(2263464);
         g.fillRect(x, y, width, height);
         g.setColor(9094328);
         if(position < 0 || count < position) {
            return;
         }

         int step = (height + 1) / count;
         if(position < count) {
            g.fillRect(x + 1, y + step * position + 1, width - 2, step);
         } else {
            g.fillRect(x + 1, y + height - step - 2, width - 2, step);
         }
      }

   }

   public static final void drawImageMirrored(Graphics g, Image image, int x, int y, int anchor) {
      // Transform 2 is the horizontal mirror transform of the MIDP Sprite class.
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
   }

   public static final void drawImageTransformed(Graphics g, Image image, int x, int y, int anchor, int transform) {
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   /**
    * Digits come from the absolute value. Digit n is taken from source x digitsX + n * digitWidth,
    * and each digit advances by digitWidth + 1. For right anchors (24, 40), x first moves left by
    * (length - 1) * (digitWidth + 1): 305 with width 8 moves 18 pixels. For centre anchors it
    * moves half that.
    */
   public static final void drawNumber(Graphics g, Image image, int value, int digitsX, int srcY, int digitWidth, int digitHeight, int x, int y, int anchor, boolean withSign) {
      String digits = String.valueOf(Math.abs(value));
      int offset;
      switch(anchor) {
      case 17:
      case 33:
         x -= (digits.length() - 1) * (digitWidth + 1) / 2;
         break;
      case 24:
      case 40:
         x -= (digits.length() - 1) * (digitWidth + 1);
         break;
      default:
         break;
      }

      if(withSign) {
         // The sign cell is column 10 for positive values and column 11 for zero or negative ones,
         // counted from x 0 rather than from digitsX. It is drawn at the shifted x, before the
         // digits.
         drawImageRegion(g, image, (value > 0?10:11) * digitWidth, srcY, digitWidth, digitHeight, 0, x + 0, y, anchor);
         offset = digitWidth + 1;
      } else {
         offset = 0;
      }

      for(int i = 0; i < digits.length(); ++i) {
         drawImageRegion(g, image, digitsX + Integer.parseInt(digits.substring(i, i + 1)) * digitWidth, srcY, digitWidth, digitHeight, 0, x + offset, y, anchor);
         offset += digitWidth + 1;
      }

   }

   public static final void logMessage(String message) {
      if(logEnabled) {
         System.out.println(message);
      }

   }

   /**
    * Inclusive range min to max when min <= max, for example 1 to 100 gives 100 values. A max of
    * -1 always returns 0.
    */
   public static final int randomInt(int min, int max) {
      return max + 1 == 0?0:(random.nextInt() & 0x7fffffff) % (Math.abs(max - min) + 1) + min;
   }

   /**
    * Position 0 is the ones digit: 1234 at position 1 gives 3. A position outside the digit string
    * gives 0.
    */
   public static final int digitAt(int value, int position) {
      String digits = String.valueOf(value);
      int digit = 0;
      if(position >= 0 && position + 1 <= digits.length()) {
         digit = Integer.parseInt(digits.substring(digits.length() - position - 1, digits.length() - position));
      }

      return digit;
   }

   /**
    * Tiles are stored row by row. A partial tile at the right or bottom edge is dropped by the
    * integer division. If a slice fails, the remaining slots stay null.
    */
   public static final Image[] splitImage(Image image, int tileWidth, int tileHeight) {
      int rows = image.getHeight() / tileHeight;
      int columns = image.getWidth() / tileWidth;
      Image[] tiles = new Image[rows * columns];

      try {
         int index = 0;

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               tiles[index] = Image.createImage(image, column * tileWidth, row * tileHeight, tileWidth, tileHeight, 0);
               ++index;
            }
         }
      } catch (Exception e) {
         logMessage("Images Null");
      }

      return tiles;
   }

   /**
    * Pads with leading zeros up to length, so 7 with length 3 gives "007". Longer numbers are
    * returned unchanged.
    */
   public static final String padWithZeros(int value, int length) {
      String digits = String.valueOf(value);
      String zeros = "";
      if(length > digits.length()) {
         for(int i = 0; i < length - digits.length(); ++i) {
             zeros = zeros + "0";
         }
      }

      return zeros + digits;
   }

   public static final int stringWidth(String text, Font font) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         width += font.charWidth(text.charAt(i));
      }

      return width;
   }

   public static final int hanWidth(Font font) {
      return font.charWidth('字');
   }

   public static final int fontHeight(Font font) {
      return font.getHeight();
   }

   /**
    * Indexes below 10 get a leading zero, so i 3 loads prefix + "03.png". The first IOException
    * stops the loop and leaves the later slots null.
    */
   public static final Image[] loadImages(final String prefix, final int count) {
       Image[] images = new Image[count];

      try {
         for(int i = 0; i < count; ++i) {
             String path = prefix + (i < 10 ? "0" : "") + Integer.toString(i) + ".png";
             if (!path.equals("")) {
                 images[i] = Image.createImage(path);
             }
         }
      } catch (IOException e) {
         logMessage(prefix + "  Image Null");
      }

      return images;
   }

   public static final Image loadImage(final String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         logMessage(path + " Image Null");
         return null;
      }
   }

   /**
    * The character that reaches maxWidth stays on the current line, so a line can be slightly
    * wider than maxWidth. The last character closes the final line, and empty text gives an empty
    * array.
    */
   public static final String[] wrapText(String text, int maxWidth) {
      int lineWidth = 0;
      int lineStart = 0;
      Vector lines = new Vector();

      for(int i = 0; i < text.length(); ++i) {
         if((lineWidth += Font.getFont(0, 0, 8).charWidth(text.charAt(i))) >= maxWidth || i == text.length() - 1) {
            lines.addElement(text.substring(lineStart, i + 1));
            lineStart = i + 1;

            lineWidth = 0;
         }
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      return result;
   }

   /**
    * Edges that only touch do not count as overlap.
    */
   public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      return x1 < x2 + width2 && x1 + width1 > x2 && y1 < y2 + height2 && y1 + height1 > y2;
   }

   /**
    * The step is divided once, so remainders are lost: 0 to 10 in 3 steps gives 0, 3, 6, 9. A
    * steps value of 0 throws ArithmeticException.
    */
   public static final int[][] interpolate(int startX, int startY, int endX, int endY, int steps) {
      int stepX = (endX - startX) / steps;
      int stepY = (endY - startY) / steps;
      int[][] points = new int[steps + 1][2];
      points[0][0] = startX;
      points[0][1] = startY;

      for(int i = 1; i <= steps; ++i) {
         points[i][0] = startX + stepX * i;
         points[i][1] = startY + stepY * i;
      }

      return points;
   }
}
