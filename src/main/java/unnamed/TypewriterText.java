/*
 * Splits a string with inline color markers into colored runs, each tagged with a row and an x
 * offset, then reveals them over successive paint calls. Each paint draws the earlier runs on the
 * page in full and the current run up to charIndex characters, then moves the reveal on by one
 * character. When a run reaching below the page comes next, pageFull is set; nextPage then either
 * turns the page or shows the rest of the current one. finished is set once the last run or page
 * is done, and loopWhenDone restarts the reveal from the top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text box that reveals its lines character by character, one page at a time
public final class TypewriterText extends AnchoredWidget {

    /**
     * Runs are stored in text order and their rows never go down along the array; the page checks
     * depend on this.
     */
    private Line[] lines;
    /**
     * Rows shown at once. The box height is linesPerPage * lineHeight + 6, which is 56 px for the
     * default 2 rows of 25 px.
     */
    private int linesPerPage = 2;
    /**
     * First row of the visible page; it moves forward by linesPerPage.
     */
    private int topLine = 0;
    /**
     * Index of the run being revealed. A value of lines.length means every run is drawn in full.
     */
    private int currentLine = 0;
    /**
     * Number of characters of the current run to draw on the next paint. It starts at 1, so the
     * first frame already shows one character.
     */
    private int charIndex = 1;
    public boolean pageFull = false;
    /**
     * When true, layout and page turns move currentLine straight to the first run below the page,
     * so each page appears in full instead of typing out.
     */
    public boolean autoFit = false;
    public boolean finished = false;
    /**
     * Row count of the laid-out text: the last run's row plus 1.
     */
    public int totalLines = 0;
    /**
     * Indexed by each run's colorIndex, so a marker digit above 3 needs a longer array.
     */
    public int[] colors2 = {0, 16714764, 2458945, 1337268};
    /**
     * When true, paint holds at the end of a page for 11 calls, moves on during the 12th, and
     * turns the page itself.
     */
    public boolean waitAtEnd = false;
    public boolean visible2 = true; // draws the background panel
    public Image[] indicatorImages;
    public boolean showIndicator = false;
    public boolean loopWhenDone = false;
    /**
     * Left inset of the text. setText wraps to width - 2 * padding.
     */
    public int padding = 15;
    public int lineHeight;
    public int waitTicks = 0;
    private int blinkTick = 0;

    // One run of text on a row, drawn in a single color
    private final static class Line {
        public String text = "";
        public int row = 0;
        public int xOffset = 0;
        public int colorIndex = 0;

        public Line(int rowNum, int xPos, int colorNum, String str) {
            row = rowNum;
            xOffset = xPos;
            colorIndex = colorNum;
            text = str;
        }
    }

    public TypewriterText(String text, boolean autoFit) {
        left = 2;
        top = 0;
        width = 235;
        height = 0;

        this.lineHeight = AnchoredWidget.charHeight + 2;
        this.lineHeight = 25;

        height = (this.linesPerPage * this.lineHeight) + 6;

        this.autoFit = autoFit;
        // Width 235 less 30 gives the wrap width of 205. This matches width - 2 * padding only
        // while padding is 15.
        layoutText(text, (this.width - 30));
        updateLayout();
    }

    public final void setWidth(int width) {
        this.width = width;
        updateLayout();
    }

    public final void setLinesPerPage(int linesPage) {
        // Resizes the box. Under autoFit, it also moves currentLine to the first run below the new
        // page end, or past all runs. topLine, charIndex and pageFull stay as they were.
        this.linesPerPage = linesPage;
        this.height = (this.linesPerPage * this.lineHeight) + 6;

        if (this.autoFit) {
            boolean shown = false;
            for (int idx = 0; idx < this.lines.length; idx++) {
                if (this.autoFit) {
                    if (!shown) {
                        if (this.lines[idx].row >= this.topLine + this.linesPerPage) {
                            this.currentLine = idx;
                            shown = true;
                        }
                    }
                }
            }

            if (!shown) {
                this.currentLine = this.lines.length;
            }
        }
    }

    public final int getType() {
        return 6;
    }

    private void drawBackground(Graphics g) {
        GameUtils.drawPanel(g, left, top, width, height);
    }


    private void addLine(Vector lineList, int rowNum, int xPos, int colorNum, String str) {
        lineList.addElement(new Line(rowNum, xPos, colorNum, str));
    }

    // Splits the text into colored runs; "<n" switches to color n, ">" switches back to color 0
    private void layoutText(String text, int width) {
        Vector lineList = new Vector();
        int i = 0; // width used on the current row
        int row = 0;
        int xOffset = 0;
        StringBuffer buffer = new StringBuffer();
        int colorIdx = 0;

        for (int j = 0; j < text.length(); j++) {
            char char1;
            if ((char1 = text.charAt(j)) == '<') {
                // A marker at index 0 has no text before it, so nothing is stored. Elsewhere the
                // buffered text becomes a run, and the next run starts at the current row width i.
                if (j != 0) {
                    addLine(lineList, row, xOffset, colorIdx, buffer.toString());
                    buffer.delete(0, buffer.length());
                    xOffset = i;
                }

                // Exactly one character after '<' is read as the color digit, so only colors 0 to
                // 9 can be given. The input must have a digit after every '<', or substring or
                // parseInt throws.
                String char2 = text.substring(j + 1, j + 2);
                colorIdx = Integer.parseInt(char2);

                // Skips the digit so it is neither stored nor measured.
                j++;
            } else if (char1 == '>') {
                // A '>' as the last character stores nothing here. The tail flush below then keeps
                // the run in its marker color.
                if (j != text.length() - 1) {
                    addLine(lineList, row, xOffset, colorIdx, buffer.toString());
                    buffer.delete(0, buffer.length());
                    colorIdx = 0;
                    xOffset = i;
                }
            } else {
                // Only plain characters add to the row width; markers take no space.
                i += font.charWidth(text.charAt(j));
                buffer.append(char1);
            }

            // Wraps once the used width reaches width - 7 (198 px for 205), even in mid-word, unless
            // a newline follows, which wraps the row itself. The newline itself was buffered and
            // measured, so it is cut off before the run is stored.
            if ((i >= width - 7 && (j + 1 == text.length() || text.charAt(j + 1) != '\n')) || char1 == '\n') {
                i = 0;

                if (char1 == '\n') {
                    addLine(lineList, row, xOffset, colorIdx, buffer.toString().substring(0, buffer.length() - 1));
                } else {
                    addLine(lineList, row, xOffset, colorIdx, buffer.toString());
                }

                xOffset = 0;
                buffer.delete(0, buffer.length());
                row++;
            }

            // Flushes the tail. If the last character caused a wrap, this adds an empty run on the
            // new row. Empty text adds no lines, so totalLines is 0.
            if (j == text.length() - 1) {
                addLine(lineList, row, xOffset, colorIdx, buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }

        // Copies the runs into the array. Under autoFit, the first run below the first page
        // becomes currentLine and pageFull is set.
        this.lines = new Line[lineList.size()];
        this.totalLines = 0;
        boolean shown = false;

        for (int k = 0; k < lineList.size(); k++) {
            this.lines[k] = (Line) lineList.elementAt(k);

            if (this.autoFit) {
                if (!shown && this.lines[k].row >= (this.topLine + this.linesPerPage)) {
                    this.currentLine = k;
                    this.pageFull = true;
                    shown = true;
                }
            }

            if (k == (lineList.size() - 1)) {
                this.totalLines = (this.lines[k].row) + 1;
            }
        }

        // If every run fits on the first page, currentLine goes past the end, so all runs are
        // drawn in full.
        if (this.autoFit && !shown) {
            this.currentLine = this.lines.length;
        }
    }

    public final void setColors(int[] colors) {
        // Sets run k's colorIndex to k for every k below both array lengths, replacing the colors
        // set by markers. With four colors and six runs, runs 0 to 3 get colors 0 to 3 and runs 4
        // and 5 keep their own.
        this.colors2 = colors;

        for (int i = 0; i < this.colors2.length; i++) {
            if (i < this.lines.length) {
                this.lines[i].colorIndex = i;
            }
        }
    }

    /**
     * Each call is one step of the animation, because drawing also moves the reveal forward;
     * calling it more often makes the text type faster.
     */
    public final void paint(Graphics g) {
        int xPos, yPos;

        if (this.visible2) {
            drawBackground(g);
        }

        g.setFont(this.font);
        xPos = this.left + this.padding;
        yPos = this.top + 4;

        for (int j = 0; j < this.lines.length; j++) {
            // Only lines on the visible page are drawn
            if ((this.lines[j].row >= this.topLine) && this.lines[j].row < this.topLine + this.linesPerPage) {
                if (j < this.currentLine) {
                    g.setColor(this.colors2[this.lines[j].colorIndex]);
                    g.drawString(this.lines[j].text, xPos + this.lines[j].xOffset,
                            yPos + (this.lines[j].row - this.topLine) * this.lineHeight, 20);

                } else if (j == this.currentLine) { // line still being revealed
                    g.setColor(this.colors2[this.lines[j].colorIndex]);
                    if (this.lines[j].text.length() != 0) {
                        // charIndex can grow past the run, for example while it keeps counting
                        // during the end-of-page wait, so it is clamped before substring.
                        if (this.charIndex > this.lines[j].text.length())
                            this.charIndex = this.lines[j].text.length();

                        g.drawString(this.lines[j].text.substring(0, this.charIndex),
                                xPos + this.lines[j].xOffset,
                                yPos + (this.lines[j].row - this.topLine) * this.lineHeight, 20);
                    }

                    this.charIndex++;
                    boolean timeout = false;

                    // A 4-character run is drawn with 1, 2 and then 3 characters. The third paint
                    // ends the run, and the next paint draws all 4 as a finished run. An empty run
                    // ends on its first paint.
                    if (this.charIndex > this.lines[j].text.length() - 1) {
                        if (this.waitAtEnd) {
                            timeout = false;

                            // The pause applies only when the next run starts below the page, or
                            // when there is no next run.
                            if ((this.currentLine + 1) < this.lines.length) {
                                if (this.lines[this.currentLine + 1].row >= this.topLine + this.linesPerPage) {
                                    timeout = true;
                                }
                            } else {
                                timeout = true;
                            }

                            // pause before turning the page
                            if (timeout) {
                                this.waitTicks++;
                                if (this.waitTicks < 12)
                                    return;

                                this.waitTicks = 0;
                            }
                        }

                        this.charIndex = 1;
                        // After a run ends, if the following run lies below the page, pageFull is
                        // set; with waitAtEnd the page is also turned at once.
                        this.currentLine++;

                        if (this.currentLine < this.lines.length) {
                            if (this.lines[this.currentLine].row >= this.topLine + this.linesPerPage) {
                                this.pageFull = true;

                                if (this.waitAtEnd)
                                    nextPage();
                            }
                        } else {
                            // finished stays true even when loopWhenDone restarts the reveal; only
                            // setText clears it.
                            this.finished = true;

                            if (this.loopWhenDone) {
                                this.waitTicks = 0;
                                this.topLine = 0;
                                this.currentLine = 0;
                                this.charIndex = 1;
                            }
                        }
                    }
                    // Only one partly shown run is handled per paint. Runs after it on the page
                    // are not drawn until the reveal reaches them.
                    break;
                }

            }
        }


        if (this.showIndicator && this.indicatorImages != null) {
            // The indicator uses image 0 for blinkTick 0 to 4 and image 1 for 5 to 9, centered 1
            // px below the box.
            if (this.blinkTick < 5) {
                g.drawImage(this.indicatorImages[0], this.left + (this.width / 2), this.top + this.height + 1, 17);
            } else if (this.blinkTick < 10) {
                g.drawImage(this.indicatorImages[1], this.left + (this.width / 2), this.top + this.height + 1, 17);
            }

            this.blinkTick++;
            if (this.blinkTick == 10)
                this.blinkTick = 0;
        }
    }

    // Shows the rest of the current page at once, or moves on to the next page
    public final void nextPage() {
        waitTicks = 0;

        if (pageFull) {
            boolean nextPage = false;

            // Text with 5 rows at 2 rows per page turns the page at topLine 0 and at topLine 2,
            // and finishes at topLine 4.
            if ((topLine + linesPerPage) < totalLines) {
                topLine = topLine + linesPerPage;
                pageFull = false;
                nextPage = true;
            } else {
                finished = true;

                if (loopWhenDone) {
                    topLine = 0;
                    currentLine = 0;
                    charIndex = 1;
                    pageFull = false;
                }
            }

            if (nextPage) {
                // Without autoFit, currentLine is already on the new page's first run and typing
                // continues. With autoFit, the whole new page is shown and pageFull is set again,
                // so the next call turns the page.
                if (autoFit) {
                    boolean shown = false;

                    for (int i = 0; i < lines.length; i++) {
                        if (autoFit && !shown && lines[i].row >= topLine + linesPerPage) {
                            currentLine = i;
                            shown = true;
                        }
                    }

                    if (!shown) {
                        currentLine = lines.length;
                    }
                }

                if (autoFit) {
                    pageFull = true;
                    return;
                }
                return;

            }

        } else {
            boolean nextLine = false;

            // Without pageFull, currentLine jumps to the first run below the page so the rest of
            // the page appears at once. pageFull is set, so the next call turns the page.
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].row >= topLine + linesPerPage) {
                    currentLine = i;
                    charIndex = 1;
                    pageFull = true;
                    nextLine = true;
                    break;
                }
            }

            // When no run lies below the page, everything is shown and the next call marks the
            // text finished.
            if (!nextLine) {
                currentLine = lines.length;
                pageFull = true;
                charIndex = 1;
                return;
            }

        }
    }

    public final void setText(String s) {
        // Clears pageFull and finished before the layout, because autoFit layout may set pageFull
        // again. waitTicks and blinkTick are not reset.
        pageFull = false;
        finished = false;
        topLine = 0;
        currentLine = 0;
        charIndex = 1;
        layoutText(s, width - (this.padding << 1));
    }
}
