import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The frame being drawn and the game's resources.
 */
public final class Screen {
    /**
     * The Graphics of the frame, set by Platform.beginFrame.
     */
    public static javax.microedition.lcdui.Graphics graphics;

    /**
     * Opens the resource that ResourceTable names at resourceId, as a loose file under
     * ResourceTable.paths[0]. Returns null when it is missing.
     */
    public static DataInputStream openStream(int resourceId) {
        InputStream in = Screen.class.getResourceAsStream(ResourceTable.paths[0] + ResourceTable.resourceNames[resourceId]);
        return in == null ? null : new DataInputStream(in);
    }
}
