/*
 * Small working replacement for the maker's library class z.playw.j2me.util.ResourceLoader
 * (the original can't be had), written from the game's callers. Names are bare resource names
 * on the classpath ("/" + name). No checked exceptions: a missing resource gives null.
 */
package z.playw.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public class ResourceLoader {
    private static final ResourceLoader instance = new ResourceLoader();

    private ResourceLoader() {
    }

    public static ResourceLoader getInstance() {
        return instance;
    }

    /** The whole resource, or null if it is missing or can't be read. */
    public byte[] loadBytes(String name) {
        InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** The image resource, or null if it is missing or can't be decoded. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }
}
