/**
 * An animation: count frames shown frameTime ms each, once. A frame value packs the elapsed time
 * (bits 8 and up) and the frames still to show (bits 0 to 7); an effect starts at 1, which is
 * nothing elapsed and one frame left, and ends when remaining gives 0.
 */
public final class Frames {
    private final int count;
    private final int frameTime;

    public Frames(int count, int frameTime) {
        this.count = count;
        this.frameTime = frameTime;
    }

    public static int remaining(int frame) {
        return frame & 0xFF;
    }

    public int advance(int frame, int dt) {
        int elapsed = (frame >>> 8) + dt;
        int left = count - elapsed / frameTime;
        return elapsed << 8 | (left < 0 ? 0 : left);
    }

    public void draw(int frame, SpriteSheet sheet, int x, int y, int flags) {
        int index = (frame >>> 8) / frameTime;
        sheet.draw(index < count ? index : count - 1, x, y, flags);
    }
}
