import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sheet an image is cut from: one picture and its frames, each a region of the picture drawn
 * at an offset from the anchor point. The art is missing, so every sheet is a placeholder of one
 * colour, solid or as an outline, and its frames are regions of it.
 */
public final class SpriteSheet {
    private final Image image;
    // x offset, y offset, width and height for each frame
    private final int[] frames;

    public SpriteSheet(int color, boolean outline, int[] frames) {
        int width = 1;
        int height = 1;
        for (int i = 0; i < frames.length; i += 4) {
            width = Math.max(width, frames[i + 2]);
            height = Math.max(height, frames[i + 3]);
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean edge = x < 2 || y < 2 || x >= width - 2 || y >= height - 2;
                argb[y * width + x] = outline && !edge ? 0 : 0xFF000000 | color;
            }
        }
        image = Image.createRGBImage(argb, width, height, true);
        this.frames = frames;
    }

    public int frameCount() {
        return frames.length / 4;
    }

    /**
     * Writes the frame's x1, y1, x2 and y2 relative to the anchor into out from at.
     */
    public void bounds(int frame, int[] out, int at) {
        int f = frame << 2;
        out[at] = frames[f];
        out[at + 1] = frames[f + 1];
        out[at + 2] = frames[f] + frames[f + 2];
        out[at + 3] = frames[f + 1] + frames[f + 3];
    }

    /**
     * flags is a Sprite transform; 0 draws the frame as it is.
     */
    public void draw(int frame, int x, int y, int flags) {
        int f = (frame % frameCount()) << 2;
        Screen.graphics.drawRegion(image, 0, 0, frames[f + 2], frames[f + 3], flags, x + frames[f],
                y + frames[f + 1], Graphics.TOP | Graphics.LEFT);
    }
}
