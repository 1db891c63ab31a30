/*
 * Holds the widgets of one screen layout in a vector, tracking which is selected and whether a
 * type 11 widget (cast to `OptionPopup`) is present. Navigation skips widget types 5, 2, 6 and 9
 * and disabled widgets. `drawAll` paints the other widgets first, then the optional tiled
 * background, then the selected widget, then the type 9 `TabBar`'s tabs, and finally any type 11
 * widget on top. It also removes type 11 popups of kind 2 once they are finished.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetList {
  private Vector items;
  public int selectedIndex = 0;
  public boolean hasHero = false;
  public boolean dimBackground = false;
  /**
   * Width and height that `drawBackground` tiles over.
   */
  public int[] screenSize = new int[]{240, 320};
  public Image tileImage;

  public WidgetList() {
    this.items = new Vector();
  }

  public final void drawBackground(Graphics g) {
    if (tileImage != null) {
      // Tiles from the top-left corner; a 64×64 image covers 240×320 with 4 columns and 5 rows.
      for (int x = 0; x < screenSize[0]; x += tileImage.getWidth()) {
        for (int y = 0; y < screenSize[1]; y += tileImage.getHeight()) {
          g.drawImage(tileImage, x, y, 0);
        }
      }
    }
  }

  public final void insertAt(AnchoredWidget widget, int index) {
    // Unlike `add`, this updates neither `hasHero` nor `selectedIndex`.
    items.insertElementAt(widget, index);
  }

  public final void add(AnchoredWidget widget) {
    items.addElement(widget);
    // Adding a type 11 widget takes the selection, so it becomes the one drawn last.
    if (widget.getType() == 11) {
      hasHero = true;
      selectedIndex = items.size() - 1;
    }
  }

  public final int size() {
    return items.size();
  }

  // Steps the selection with wrap-around, skipping non-selectable types and disabled widgets
  public final void moveSelection(int direction) {
    boolean bFalse = false;
    int initIndex = selectedIndex;
    // For example, with 4 items, index 3 and direction +1 wrap to 0. If item 0 is type 5, the loop
    // moves on to 1.
    selectedIndex += direction;
    if (selectedIndex < 0) {
      selectedIndex = items.size() - 1;
    } else if (selectedIndex >= items.size()) {
      selectedIndex = 0;
    }
    while (!bFalse) {
      int objType = get(selectedIndex).getType();
      if (objType == 5 || objType == 2 || objType == 6 || objType == 9) {
        selectedIndex += direction;
        if (selectedIndex < 0) {
          selectedIndex = items.size() - 1;
        } else if (selectedIndex >= items.size()) {
          selectedIndex = 0;
        }
        // After a full loop with no selectable widget, the selection lands back on the starting
        // index even if that widget is skippable. An empty list makes `get` throw.
        if (selectedIndex == initIndex) {
          bFalse = true;
        }
      } else if (!get(selectedIndex).enabled) {
        selectedIndex += direction;
        if (selectedIndex < 0) {
          selectedIndex = items.size() - 1;
        } else if (selectedIndex >= items.size()) {
          selectedIndex = 0;
        }
        if (selectedIndex == initIndex) {
          bFalse = true;
        }
      } else {
        bFalse = true;
      }
    }
  }

  public final void select(int i) {
    // Selecting also clears dimBackground, so the tiled background is not drawn on the next pass.
    selectedIndex = i;
    dimBackground = false;
  }

  public final AnchoredWidget get(int index) {
    return (AnchoredWidget) items.elementAt(index);
  }

  public final void clear() {
    selectedIndex = 0;
    items.removeAllElements();
    hasHero = false;
  }

  public final void removeAt(int index) {
    // Out-of-range indices are ignored, and `hasHero` is recomputed from the remaining widgets.
    if (items.size() > index) {
      this.hasHero = false;
      items.removeElementAt(index);
      for (int c = 0; c < items.size(); c++) {
        AnchoredWidget wgt = (AnchoredWidget) items.elementAt(c);
        if (wgt.getType() == 11) {
          this.hasHero = true;
          break;
        }
      }
      for (int c = 0; c < items.size(); c++) {
        AnchoredWidget wgt = (AnchoredWidget) items.elementAt(c);
        int type = wgt.getType();
        // Selection moves to the first widget not of type 5, 2 or 6. Type 9 and disabled widgets
        // are not excluded here, and if none qualifies, the index stays as it was.
        if (type != 5 && type != 2 && type != 6) {
          selectedIndex = c;
          return;
        }
      }
    }
  }

  public final AnchoredWidget current() {
    return get(selectedIndex);
  }

  public final void drawAll(Graphics graphics) {
    this.hasHero = false;
    AnchoredWidget wgt = null;
    int tabBarIndex = -1;
    int c = 0;
    for (; c < items.size(); c++) {
      wgt = (AnchoredWidget) items.elementAt(c);
      // Only the widget at `selectedIndex` at that moment is marked visible. Once a type 11 widget
      // takes the selection, it alone is visible among the widgets after it.
      wgt.setVisible(c == selectedIndex);
      if (wgt.enabled) {
        if (c != selectedIndex) {
          wgt.paint(graphics);
        }
      }
      if (wgt.getType() == 11) {
        this.hasHero = true;
        selectedIndex = c;
        if (((OptionPopup) wgt).kind == 2) {
          if (((OptionPopup) wgt).finished) {
            // Removing shifts later widgets down one place, so slot c is visited again for the
            // widget that moves into it.
            removeAt(c);
            c--;
          }
        }
      } else if (wgt.getType() == 9) {
        tabBarIndex = c;
      }
    }
    // The tiled background is drawn after the unselected widgets, covering them, so only the
    // selected widget, the tabs and any popup appear above it.
    if (dimBackground) {
      drawBackground(graphics);
    }
    if ((selectedIndex >= 0) && (selectedIndex < items.size())) {
      // When a type 11 widget exists, the selected-widget pass is skipped, since the block below
      // already paints it last.
      if (!hasHero) {
        wgt = (AnchoredWidget) items.elementAt(selectedIndex);
        if (wgt.enabled) wgt.paint(graphics);
      }
    }
    if (tabBarIndex != -1) {
      TabBar tabBar = (TabBar) items.elementAt(tabBarIndex);
      if (tabBar.enabled) {
        tabBar.paintTabs(graphics);
      }
    }
    if (this.hasHero) {
      AnchoredWidget wgt2 = (AnchoredWidget) items.elementAt(this.selectedIndex);
      if (wgt2.enabled) {
        wgt2.paint(graphics);
      }
    }
  }
}
