/*
 * Keeps a column of up to three stacked ball sprites whose x centres are held in slots and drawn
 * upward from boardColor. push adds an entry and starts the step counter when the third arrives,
 * and advance ticks that counter and periodically drops the bottom entry.
 */
import javax.microedition.lcdui.Graphics;

public final class TileRow extends Renderable {

	int step = -1, count;
	int[] slots;
	PinballGame renderer;

	TileRow(int x, PinballGame renderer) {
		this.renderer = renderer;
		this.x = x;
		this.y = PinballGame.launchSpeed;
		this.width = PinballGame.pegSpacing;
		this.height = PinballGame.boardColor - PinballGame.launchSpeed
				+ 2 * PinballGame.ballRadius;
		count = 0;
		slots = new int[3];
	}

	public final void draw(Graphics graphics) {
		if (count <= 0) {
			return;
		} else if (step <= 2) {
			for (int i = 0; i < count; i++) {
				// Entry i sits at boardColor - 2*(i+1)*(ballRadius-1) + ballRadius, so with
				// ballRadius 5, i=0 lands at boardColor-3 and i=1 at boardColor-11.
				renderer
						.drawSprite(graphics, slots[i] - PinballGame.ballRadius,
								PinballGame.boardColor
										- 2
										* (i + 1)
										* (PinballGame.ballRadius - 1)
										+ PinballGame.ballRadius, 0);
			}
		} else {
			renderer.drawSprite(graphics, slots[0] - PinballGame.ballRadius,
					PinballGame.boardColor - 2 * (PinballGame.ballRadius - 1)
							+ PinballGame.ballRadius, 1);
			for (int i = 1; i < count; i++) {
				renderer
						.drawSprite(graphics, slots[i] - PinballGame.ballRadius,
								PinballGame.boardColor
										- 2
										* (i + 1)
										* (PinballGame.ballRadius - 1)
										+ PinballGame.ballRadius, 0);
			}
		}
	}

	final boolean push(int bottom) {
		// slots holds three entries, so a push while count is already 3 would index past the
		// array.
		slots[count] = bottom;
		count++;
		if (count == 3) {
			step = 0;
			return true;
		} else {
			return false;
		}
	}

	final boolean advance() {
		// Returns true only when the row is empty, resetting step to -1.
		if (count == 0) {
			step = -1;
			return true;
		}
		step++;
		// every fifth step the oldest slot is dropped and the rest shift down
		if (step == 5) {
			count--;
			for (int i = 0; i < count; i++) {
				slots[i] = slots[i + 1];
			}
			step = 0;
		}
		return false;
	}
}
