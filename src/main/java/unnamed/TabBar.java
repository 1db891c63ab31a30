/*
 * A horizontal tab strip: each label becomes an AnimatedSprite that shares the bar's images, and
 * only the selected sprite is visible. setLabels rebuilds the sprites and lays them out through
 * setPosition. moveSelection wraps the selection and keeps text in sync. paintTabs draws the tabs
 * and the bobbing side arrows, while paint only draws an optional frame below the bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar extends AnchoredWidget {
    private  AnimatedSprite[] items;
    private  Image[] images;
    public int spacing;
    public int badgeHeight = 0;
    private  String[] labels;

    /**
     * images and spacing must be set before setLabels, because it builds sprites from images and
     * positions them using spacing. With null labels, nothing is initialised.
     */
    public TabBar(Image[] images, String[] labels, int width) {
        if (labels != null) {
            this.anchor = 20;
            this.images = images;
            this.items = new AnimatedSprite[labels.length];
            this.width = width;
            this.height = images[0].getHeight();
            this.spacing = 30;
            this.setLabels(labels);
        }

    }

    /**
     * Replaces every sprite and resets the selection to the first tab, whose label becomes text.
     */
    public final void setLabels(String[] labels) {
        if (labels != null) {
            this.labels = labels;
            this.items = null;
            this.items = new AnimatedSprite[labels.length];

            for(int i = 0; i < labels.length; ++i) {
                this.items[i] = new AnimatedSprite(this.images, labels[i]);
                this.items[i].colors[0] = 16426316;
                this.items[i].setAnchor(20);
                this.items[i].setVisible(false);
            }

            this.selected = 0;
            if (this.items.length > this.selected) {
                this.items[this.selected].setVisible(true);
                this.text = this.items[this.selected].text;
            }

            this.setPosition(this.originX, this.originY);
        }
    }

    public final void setPosition(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
        this.updateLayout();

        for(int i = 0; i < this.items.length; ++i) {
            // Tabs sit spacing pixels apart, starting 20 pixels from left; paintTabs later moves
            // them to 10 pixels.
            this.items[i].setPosition(this.left + 20 + this.spacing * i, this.top);
        }

    }

    /**
     * Wraps in both directions. Example: 3 tabs, selected 2, delta 1 gives 0; selected 0, delta -1
     * gives 2.
     */
    public final void moveSelection(int delta) {
        this.selected += delta;
        if (this.selected < 0) {
            this.selected = this.items.length - 1;
        } else if (this.selected > this.items.length - 1) {
            this.selected = 0;
        }

        int i;
        for(i = 0; i < this.items.length; ++i) {
            this.items[i].setVisible(false);
        }

        if (this.items.length > this.selected) {
            this.items[this.selected].setVisible(true);
            this.text = this.items[this.selected].text;
        }

    }

    public final void paintTabs(Graphics g) {
        g.setFont(this.font);

        int i;
        // Unselected tabs are drawn 4 pixels lower, from the right end down to the selected tab
        // and then from the left end up to it. The selected tab is painted last so it overlaps its
        // neighbours.
        for(i = this.items.length - 1; i > this.selected; --i) {
            this.items[i].setPosition(this.left + 10 + this.spacing * i, this.top + 4);
            this.items[i].setVisible(false);
            this.items[i].paint(g);
        }

        for(i = 0; i < this.selected && this.selected < this.items.length; ++i) {
            this.items[i].setPosition(this.left + 10 + this.spacing * i, this.top + 4);
            this.items[i].setVisible(false);
            this.items[i].paint(g);
        }

        if (this.items.length > this.selected) {
            this.items[this.selected].setName(this.labels[this.selected]);
            this.items[this.selected].setPosition(this.left + 10 + this.spacing * this.selected, this.top);
            this.items[this.selected].setVisible(true);
            this.items[this.selected].paint(g);
        }

        // The arrows use the shared frame counter, each offset lasting two paints, and move toward
        // the tabs as the offset grows.
        if (this.items.length > 1) {
            ++frame;
            if (frame > offsets.length * 2 - 1) {
                frame = 0;
            }

            g.drawImage(this.images[2], this.left + offsets[frame / 2] - 10, this.top, 20);
            g.drawImage(this.images[3], this.left + 15 + this.spacing * (this.items.length - 1) + this.images[1].getWidth() - offsets[frame / 2], this.top, 20);
        }

    }

    public final void paint(Graphics g) {
        // Draws only the optional frame under the bar; the tabs themselves are drawn by paintTabs.
        if (this.badgeHeight > 0) {
            GameUtils.drawFrame(g, this.left - 6, this.top + this.height + 4, this.width + 11, this.badgeHeight, borderColors, true, true);
        }

    }

    public final int getType() {
        return 9;
    }

    public final int getWidth3() {
        return this.width;
    }
}
