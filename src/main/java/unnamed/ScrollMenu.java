/*
 * A list widget that paints rows of string cells inside a framed box, with an optional title row,
 * per-row icons or colours, a tip label and animated scroll arrows. Rows are kept as String arrays
 * in a Vector, and firstRow and visibleRows define the window that paint draws. moveSelection
 * moves the selection inside that window and keeps text equal to the selected row's first cell.
 * setRows, setInline and setVisibleRows all reset the selection and recompute size. They finish
 * through updateLayout, which turns originX and originY plus the anchor into the left and top
 * drawing corner.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu extends AnchoredWidget {
    /**
     * Each element is one row's String[] of cells; every row is indexed by the same column
     * offsets.
     */
    private Vector rows = new Vector();

    public Image[] images;
    public Image[] icons;
    public int[] rowIcons = null;
    public int firstRow = 0;                // first visible row
    public int visibleRows = 5;             // number of visible rows
    public boolean inline = false;
    public String[] title;                  // column headers
    public int rowHeight = 0;
    public boolean showTopArrow = false;
    public boolean showBottomArrow = false;
    private int textBaseline = 0;
    public int[] rowColors;
    /**
     * Only entry 1 is read here, as the colour for the title separator and the tip text.
     */
    public int[] palette = new int[]{0, 6768396, 0, 0, 1376770, 1376770};
    public boolean useRowColors = false;
    public boolean visible3 = true;         // draws the background frame
    private Image tipImage;
    private String tipText = "";
    public int iconInset = 5;

    public int backgroundHeight = 0;
    public int extraRowGap = 0;
    /**
     * X offset of each column's text from left; indexed per cell, so a row needs no more cells
     * than there are offsets.
     */
    private int[] columnOffsets;
    public int footerOffset = 0;

    public ScrollMenu(Image[] images) {
        this.images = images;
    }

    /**
     * rowHeight is set before setInline, because setInline derives height and the text baseline
     * from it; width is set there too before setRows spreads the column offsets across it.
     */
    public ScrollMenu(Image[] images, String[] title, String[][] cells, int[] columns) {
        this.anchor = 20;
        this.images = images;
        this.rowHeight = this.images[0].getHeight();
        this.setInline(this.inline);
        this.setRows(cells);
        this.title = title;
        this.setColumnOffsets(columns);
        this.height = this.rowHeight * this.visibleRows;
        this.updateLayout();
    }

    public final void setTip(Image image, String label) {
        this.tipImage = image;
        this.tipText = label;
    }

    public final String getCell(int row, int column) {
        String cell = "";
        if (this.rows != null && row < this.rows.size()) {
            String[] values;
            if ((values = (String[])this.rows.elementAt(row)).length > column) {
                cell = values[column];
            }
        }

        return cell;
    }

    /**
     * setRows runs here before rowHeight is known, so setInline is called again afterwards to
     * recompute height and baseline from the image height. The single column then starts 30 pixels
     * in.
     */
    public ScrollMenu(Image[] images, String title, String[] items) {
        this.anchor = 20;
        this.images = images;
        if (items != null && items.length > 0) {
            String[][] cells = new String[items.length][1];

            for(int i = 0; i < cells.length; ++i) {
                cells[i][0] = items[i];
            }

            this.setRows(cells);
            // Seeds text with the first item; setRows has already done the same.
            if (items.length > 0) {
                this.text = items[0];
            }
        }

        if (title != null && !title.equals("")) {
            this.title = new String[]{title};
        }

        this.setColumnOffsets(new int[]{30});
        this.rowHeight = this.images[0].getHeight();
        this.height = this.rowHeight * this.visibleRows;
        this.setInline(this.inline);
        this.updateLayout();
    }

    public final void setCell(int row, int column, String value) {
        String[] values = (String[])this.rows.elementAt(row);
        values[column] = value;
    }

    public final void setItems(String[] items) {
        if (items != null) {
            String[][] cells = new String[items.length][1];

            for(int i = 0; i < cells.length; ++i) {
                cells[i][0] = items[i];
            }

            this.setRows(cells);
        }

    }

    public final void centerVertically(int areaHeight) {
        // Example: areaHeight 320 and height 100 give originY 110. It only centres when the anchor
        // uses the top edge.
        originY = (areaHeight - this.height) / 2;
        this.updateLayout();
    }

    /**
     * Anchor values are MIDP Graphics flag sums such as 17 = HCENTER|TOP and 36 = LEFT|BOTTOM.
     * When not inline, width is 8 less than the image, so centred and right anchors shift left by
     * 4 and 8 to align the image. Any other anchor leaves left and top unchanged.
     */
    public final void updateLayout() {
        switch(this.anchor) {
            case 17 /*center+top*/:
                this.left = this.originX - (this.width >> 1) + (this.inline ? 0 : -4);
                this.top = this.originY;
                return;
            case 20 /*left+top*/:
                this.left = this.originX;
                this.top = this.originY;
                // fall through
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            default:
                break;
            case 24 /*right+top*/:
                this.left = this.originX - this.width + (this.inline ? 0 : -8);
                this.top = this.originY;
                return;
            case 33 /*center+bottom*/:
                this.left = this.originX - (this.width >> 1) + (this.inline ? 0 : -4);
                this.top = this.originY - this.height;
                return;
            case 36 /*left+bottom*/:
                this.left = this.originX;
                this.top = this.originY - this.height;
                return;
            case 40 /*right+bottom*/:
                this.left = this.originX - this.width + (this.inline ? 0 : -8);
                this.top = this.originY - this.height;
                return;
        }
    }

    /**
     * Returns {x, y, width} of the frame, matching the first three values paint passes to
     * drawFrame.
     */
    public final int[] getBounds() {
        return new int[]{this.left - borderColors.length - 4, this.top - borderColors.length + 1, this.images[0].getWidth() + 8 + borderColors.length * 2};
    }

    public final void paint(Graphics g) {
        int offsetY = 0;
        g.setFont(this.font);
        if (!this.inline) {
            // offsetY reserves a top margin of 3 pixels plus the arrow image height, less
            // footerOffset. The frame height adds the margin twice, once for the top and once for
            // the bottom.
            if (this.images.length > 2) {
                offsetY = 3 + this.images[2].getHeight() - this.footerOffset;
            } else {
                offsetY = 3 - this.footerOffset;
            }

            if (this.visible3) {
                GameUtils.drawFrame(g, this.left - borderColors.length - 4, this.top - borderColors.length + 1, this.images[0].getWidth() + 8 + borderColors.length * 2, this.backgroundHeight > 0 ? this.backgroundHeight : this.height + 2 + borderColors.length + offsetY * 2, borderColors, this.visible3, true);
            }

            if (this.title != null) {
                g.drawImage(this.images[1], this.left, this.top + offsetY, 20);
                g.setColor(this.colors[1]);
                // A single title is centred using anchor 17; several titles are placed at the
                // column offsets.
                if (this.title.length != 1) {
                    for(int i = 0; i < this.title.length; ++i) {
                        g.drawString(this.title[i], this.left + this.columnOffsets[i], this.top + this.textBaseline + offsetY, 20);
                    }
                } else {
                    g.drawString(this.title[0], this.left + (this.width >> 1), this.top + this.textBaseline + offsetY, 17);
                }

                offsetY += this.rowHeight;
                g.setColor(this.palette[1]);
                g.drawLine(this.left - 1 + 5, this.top + offsetY, this.left + this.images[0].getWidth() + 1, this.top + offsetY);
            }
        }

        // Slots past the last row still draw the plain row image, so the box keeps visibleRows
        // rows of height.
        for(int row = this.firstRow; row < this.firstRow + this.visibleRows; ++row) {
            String[] cells = (String[])null;
            if (this.rows != null && row >= 0 && row < this.rows.size()) {
                cells = (String[])this.rows.elementAt(row);
            }

            // The selected row is drawn with images[0] only while the list has rows and the widget
            // is visible.
            boolean highlighted = row == this.selected && this.rows.size() > 0 && this.visible;
            if (highlighted) {
                g.drawImage(this.images[0], this.left, this.top + offsetY, 20);
            } else {
                g.drawImage(this.images[1], this.left, this.top + offsetY, 20);
            }

            if (!this.inline) {
                // rowIcons, when set, replaces the two-state icons: icons[0] is for the selected
                // row and icons[1] for the others, vertically centred in the row.
                if (this.rowIcons != null) {
                    if (row < this.rowIcons.length) {
                        UiBuilder.drawIconButton(g, this.rowIcons[row], this.left + this.iconInset, this.top + offsetY - 2, 20, true, true);
                    }
                } else if (row < this.rows.size() && this.icons != null) {
                    int iconIndex = row == this.selected ? 0 : 1;
                    g.drawImage(this.icons[iconIndex], this.left + 3, this.top + offsetY + (this.rowHeight - this.icons[iconIndex].getHeight()) / 2, 20);
                }
            }

            g.setColor(this.colors[row == this.selected && this.visible ? 1 : 0]);
            int color = this.colors[row == this.selected && this.visible ? 1 : 0];
            int column = 0;
            if (cells != null) {
                while(true) {
                    if (column >= cells.length) {
                        break;
                    }

                    // A row colour is picked up at column 0 and held in color, so it applies to
                    // every later cell of that row as well.
                    if (this.useRowColors && column == 0 && this.rowColors != null && row < this.rowColors.length) {
                        color = this.rowColors[row];
                        g.setColor(this.rowColors[row]);
                    }

                    if (this.inline) {
                        g.setColor(this.colors[row == this.selected && this.visible ? 1 : 0]);
                        int textColor = this.visible ? 16711679 : 12434877;
                        g.setColor(textColor);
                        g.drawString(cells[column], this.left + this.width / 2, this.top + offsetY + this.textBaseline, 17);
                    } else {
                        GameUtils.drawShadowText(g, cells[column], this.left + this.columnOffsets[column], this.top + offsetY + this.textBaseline, 20, color, 0, true);
                    }

                    ++column;
                }
            }

            offsetY += this.rowHeight;
            if (this.inline) {
                offsetY += this.extraRowGap;
            }
        }

        if (this.images.length > 2) {
            this.images[2].getHeight();
        }

        if (!this.inline) {
            if (this.tipImage != null) {
                g.drawImage(this.tipImage, this.left + this.width / 2 + borderColors.length, this.top, 33);
                g.setColor(this.palette[1]);
                g.drawString(this.tipText, this.left + this.width / 2 + borderColors.length, this.top - 3, 33);
            }

            if (this.images.length > 3) {
                // frame advances once per paint and offsets is indexed by frame / 2, so each bob
                // offset lasts two paints; with four offsets, frame cycles from 0 to 7.
                ++frame;
                if (frame > offsets.length * 2 - 1) {
                    frame = 0;
                }

                // Arrows appear whenever the rows overflow the window, or when forced by the
                // flags. The top arrow moves down as the offset grows and the bottom one moves up.
                if (this.rows.size() > this.visibleRows || this.showTopArrow) {
                    g.drawImage(this.images[2], this.left + this.width / 2, this.top + offsets[frame / 2], 17);
                }

                if (this.rows.size() > this.visibleRows || this.showBottomArrow) {
                    g.drawImage(this.images[3], this.left + this.width / 2, this.top + this.height + (3 + this.images[2].getHeight()) * 2 - offsets[frame / 2], 33);
                }
            }
        }

    }

    /**
     * Wraps at both ends. Example: 8 rows, 5 visible, selected 0, delta -1 gives selected 7 and
     * firstRow 3; stepping past the last row returns to row 0 with firstRow 0. Inside the range,
     * the window scrolls only as far as needed to keep the selection visible. With no rows,
     * nothing changes.
     */
    public final void moveSelection(int delta) {
        if (this.rows != null && this.rows.size() > 0) {
            this.selected += delta;
            if (this.selected < 0) {
                this.selected = this.rows.size() - 1;
                this.firstRow = this.selected - this.visibleRows + 1;
                if (this.firstRow < 0) {
                    this.firstRow = 0;
                }

                this.text = ((String[])this.rows.elementAt(this.selected))[0];
            } else if (this.selected >= this.rows.size()) {
                this.firstRow = 0;
                this.selected = 0;
                this.text = ((String[])this.rows.elementAt(this.selected))[0];
            } else {
                if (this.selected < this.firstRow) {
                    this.firstRow = this.selected;
                }

                if (this.selected >= this.firstRow + this.visibleRows) {
                    this.firstRow = this.selected - this.visibleRows + 1;
                }

                this.text = ((String[])this.rows.elementAt(this.selected))[0];
            }
        }
    }

    public final void setInline(boolean inline) {
        this.inline = inline;
        // Inline mode disables the widget and sizes the window to every row, using the full image
        // width.
        if (this.inline) {
            this.enabled = false;
            if (this.rows != null) {
                this.visibleRows = this.rows.size();
            }

            this.width = this.images[0].getWidth();
        } else {
            this.width = this.images[0].getWidth() - 8;
        }

        this.height = this.rowHeight * this.visibleRows;
        // Centres text in the row: rowHeight 20 with a font height of 14 gives 10 - 7 = 3, and a
        // font taller than the row clamps to 0.
        this.textBaseline = (this.rowHeight >> 1) - (GameUtils.fontHeight(this.font) >> 1);
        if (this.textBaseline < 0) {
            this.textBaseline = 0;
        }

        // The title occupies one extra row of height.
        if (this.title != null) {
            this.height += this.rowHeight;
        }

        this.updateLayout();
        this.firstRow = 0;
        this.selected = 0;
    }

    public final int getSelected() {
        return this.selected;
    }

    public final int getCount() {
        return this.rows == null ? 0 : this.rows.size();
    }

    public final int getType() {
        return 3;
    }

    public final int getHeight2() {
        return this.height;
    }

    public final int getWidth2() {
        return this.width;
    }

    public final void setVisibleRows(int count) {
        this.visibleRows = count;
        this.selected = 0;
        this.firstRow = 0;
        this.rowHeight = this.images[0].getHeight();
        this.height = this.rowHeight * this.visibleRows;
        // setInline recomputes height, and in inline mode it replaces count with the row count.
        this.setInline(this.inline);
        this.updateLayout();
    }

    public final void setRows(String[][] cells) {
        this.selected = 0;
        this.firstRow = 0;
        this.rows.removeAllElements();

        // Example of the offsets below: width 172 with 2 columns gives 172 / 2 - 30 = 56, so the
        // offsets are 30 and 86.
        for(int i = 0; i < cells.length; ++i) {
            this.rows.addElement(cells[i]);
        }

        if (cells != null && cells.length > 0) {
            int[] columns = new int[cells[0].length];

            for(int column = 0; column < columns.length; column += 1) {
                columns[column] = 30 + column * (this.width / columns.length - 30);
            }

            this.setColumnOffsets(columns);
            this.text = cells[0][0];
        }

        this.setInline(this.inline);
        this.updateLayout();
    }

    public final void clear() {
        this.rows.removeAllElements();
        this.rowIcons = null;
    }

    public final void setColumnOffsets(int[] columns) {
        // A null array is ignored and the previous offsets are kept.
        if (columns != null) {
            this.columnOffsets = columns;
        }

    }

    public final void setRowColors(int[] rowColors) {
        // A null argument turns the colours off but keeps the old array.
        if (rowColors == null) {
            this.useRowColors = false;
        } else {
            this.rowColors = rowColors;
            this.useRowColors = true;
        }

    }

    public final void setRowIcons(int[] rowIcons) {
        this.rowIcons = rowIcons;
        // Moves the first column's text 15 pixels right to clear the icon drawn at iconInset.
        this.columnOffsets[0] += 15;
    }
}
