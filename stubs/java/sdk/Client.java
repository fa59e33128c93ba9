// Stand-in for an unidentified third-party core SDK's object store (package sdk, not served by any
// registry): objects are written to files named by their key in the store's folder.
package sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class Client {
    private final File dir;

    public Client(String dir) {
        this.dir = new File(dir == null ? "." : dir);
    }

    public void saveObject(String key, Object value) {
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (IOException e) {
            // An object that can't be written is not kept.
        }
    }
}
