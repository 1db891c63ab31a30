/*
 * Draws a marker at the inherited anchor, shifted by the camera and viewport offsets: an optional
 * image plus an icon. The icon bobs while idle. Once playing is set, a second icon is shown for a
 * fixed number of paints and then finished is raised.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BounceSprite extends Widget {
	public ItemTemplate item = null;
	public Image image;
	public boolean finished = false;
	public boolean playing = false;
	public int[] frames = new int[] { 61, 60 };
	public byte framesLeft = 15;
	private static int[] bounceOffsets = new int[] { 0, 1, 2, 3, 2, 1 };
	private int frameIndex = 0;

	public BounceSprite() {
		super.kind = 6;
	}

	public final void paint(Graphics graphics, int[] camera, int[] viewport, boolean cullOffscreen) {
		// The culling box is 60 by 80 pixels, centred on the anchor horizontally and ending at it.
		if (!cullOffscreen
				|| GameUtils.rectsOverlap(super.anchorX - camera[0] + viewport[0]
						- 30, super.anchorY - camera[1] + viewport[1] - 80, 60, 80,
						viewport[0], viewport[1], viewport[2], viewport[3])) {
			// frameIndex runs from 0 to 11 and is halved when read, so each of the six offsets is
			// held for two paints, lifting the idle icon by 0, 1, 2, 3, 2 and 1 pixels.
			++this.frameIndex;
			if (this.frameIndex > bounceOffsets.length * 2 - 1) {
				this.frameIndex = 0;
			}

			if (this.image != null) {
				graphics.drawImage(this.image, super.anchorX - camera[0] + viewport[0],
						super.anchorY - camera[1] + viewport[1] + 4, 33);
			}

			if (this.playing) {
				UiBuilder.drawIconButton(graphics, this.frames[1],
						super.anchorX - camera[0] + viewport[0], super.anchorY - camera[1]
								+ viewport[1], 33, false, false);
				// Starting from 15, framesLeft goes negative on the sixteenth playing paint; if
				// both frames are the same icon, the first playing paint ends it.
				--this.framesLeft;
				if (this.frames[0] == this.frames[1]) {
					this.framesLeft = -1;
				}

				if (this.framesLeft < 0) {
					this.finished = true;
				}
			} else {
				UiBuilder.drawIconButton(graphics, this.frames[0],
						super.anchorX - camera[0] + viewport[0], super.anchorY - camera[1]
								+ viewport[1] - bounceOffsets[this.frameIndex / 2],
						33, false, false);
			}
		}
	}
}
