import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the PNG images from the root of the jar and keeps each one by name until it is dropped.
 */
public final class ImageLoader {

    private static Hashtable cache = new Hashtable();

    /**
     * A failed read returns null and caches nothing, so the next load of that name reads the file
     * again.
     */
    public static Image load(final String name) {
        Image image = (Image)ImageLoader.cache.get(name);
        if (image == null) {
            try {
                image = Image.createImage(ArmGame.resourcePath(name + ".png"));
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            // Only images that loaded are kept, one per name, until release removes that name.
            ImageLoader.cache.put(name, image);
        }
        return image;
    }

    /**
     * Called on an image about to be dropped: the next load reads it again.
     */
    public static void release(final String name) {
        ImageLoader.cache.remove(name);
    }
}
