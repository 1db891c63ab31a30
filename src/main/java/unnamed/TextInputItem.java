package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextInputItem extends AnchoredWidget {
    public int limit = 100;
    private String label;
    private String[] lines;
    private int left2, top2;
    private int width2;
    private boolean editable;
    private boolean showLabel;
    private GameCanvas owner;
    private int cursorTick = 0;
    private Image[] frameImages;

    public TextInputItem(GameCanvas owner, Image[] frameImages, String label, String text, int limit, int x, int y, int width, int height, boolean editable, boolean showLabel) {
        // Starts as one empty line; only setText on an editable item replaces it.
        this.lines = new String[]{""};
        this.owner = owner;
        this.limit = limit;
        this.label = label;
        this.text = text;
        // Index 0 is drawn while visible and index 1 otherwise. Both are centered on half the
        // screen width with anchor 17.
        this.frameImages = frameImages;
        this.left2 = x;
        this.top2 = y;
        this.width2 = width;
        this.editable = editable;
        this.showLabel = showLabel;
    }

    public final void paint(Graphics g) {
        if (this.editable) { // multiline text
            g.setColor(this.colors[1]);

            // Zero lines while visible goes to the cursor-only branch. Zero lines while not
            // visible runs an empty loop and draws nothing.
            if (this.lines.length != 0 || !this.visible) {
                for (int i = 0; i < this.lines.length; i++) {
                    if (this.visible) {
                        if (i < this.lines.length - 1) {
                            g.drawString("" + this.lines[i], this.left2 + 15, this.top2 + 4 + i * 20, this.anchor);
                        } else {
                            // The cursor shows while cursorTick is 0 or 1, so it is on for 2 of
                            // every 9 paints.
                            if (this.cursorTick < 2) { // last line with blinking cursor
                                g.drawString(this.lines[i] + "|", this.left2 + 15, this.top2 + 4 + i * 20, this.anchor);
                            } else {
                                g.drawString("" + this.lines[i], this.left2 + 15, this.top2 + 4 + i * 20, this.anchor);
                            }

                            this.cursorTick++;

                            if (this.cursorTick > 8) { // reset cursor animation
                                this.cursorTick = 0;
                            }
                        }
                    } else {
                        // A hidden item draws in colors[0], with two leading spaces and no cursor.
                        g.setColor(this.colors[0]);
                        g.drawString("  " + this.lines[i], this.left2 + 15, this.top2 + 4 + i * 20, this.anchor);
                    }
                }

            } else { // no text yet, only the cursor blinks
                if (this.cursorTick < 2) {
                    g.drawString("|", this.left2 + 15, this.top2 + 4, this.anchor);
                } else {
                    g.drawString("", this.left2 + 15, this.top2 + 4, this.anchor);
                }

                this.cursorTick++;

                if (this.cursorTick > 8) {
                    this.cursorTick = 0;
                    return;
                }

                return;
            }

        } else {
            String text = this.text;
            String label = "";

            if (this.showLabel) {
                label = this.label + ":  ";
            }

            if (this.visible) {
                g.drawImage(this.frameImages[0], GameConfig.screenWidth >> 1, this.top2, 17);

                // Here the cursor shows while cursorTick is 0, 1 or 2, so it is on for 3 of every
                // 9 paints.
                if (this.cursorTick > 2) {
                    g.setColor(this.colors[1]);
                    g.drawString(label + text, this.left2 + 15, this.top2 + 4, this.anchor);
                } else {
                    g.setColor(this.colors[1]);
                    g.drawString(label + text + "|", this.left2 + 15, this.top2 + 4, this.anchor);
                }

                this.cursorTick++;

                if (this.cursorTick > 8) {
                    this.cursorTick = 0;
                    return;
                }
            } else {
                g.drawImage(this.frameImages[1], GameConfig.screenWidth >> 1, this.top2, 17);
                g.setColor(this.colors[0]);
                g.drawString(label + text, this.left2 + 15, this.top2 + 4, this.anchor);
            }
        }
    }

    public final void openEditor(int type) {
        // Passes this item along with its label, text, limit and the given type unchanged to the
        // new box, and lets the owner display it.
        NameInputBox box = new NameInputBox(this.owner, this, this.label, this.text, this.limit, type);
        this.owner.showDisplayable(box);
    }

    public final void setText(String fx) {
        if (!fx.equals(null) && !fx.equals("")) {
            this.text = fx;
        } else {
            this.text = "";
        }

        if (this.editable) {
            // Only editable items keep wrapped lines. They are wrapped to the width given to the
            // constructor.
            this.lines = UiBuilder.wrapText(this.text, this.width2, false, 0);
        }
    }

    public final String getText() {
        return this.text;
    }

    public final int getType() {
        return 4;
    }
}
