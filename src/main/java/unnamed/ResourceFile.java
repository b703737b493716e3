/*
 * Reads a numbered resource bundle from the classpath. open reads the header resource "/<path>/s"
 * for the resource count, main id, loading id and string table, and sizes the inherited slot array
 * to the count. openStream then opens resource "/<path>/<id>" on demand. Any failure is thrown on
 * unchecked through rethrow, so callers need no throws clauses.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceFile extends ResourceLoader {
    private String resourcePath;
    private int mainId;
    private int resourceCount;
    private int loadingId;
    private StringTable strings;

    private ResourceFile() {
    }

    public final int getMainId() {
        return this.mainId;
    }

    public final int getLoadingId() {
        return this.loadingId;
    }

    public final StringTable getStringTable() {
        return this.strings;
    }

    public final InputStream openStream(final int id) {
        try {
            // Valid ids run from 0 to resourceCount - 1; with a count of 12, ids 0..11 are
            // accepted. An id out of range and a resource that cannot be found both end in an
            // exception. The caller must close the returned stream.
            if (id < this.resourceCount && id >= 0) {
                final InputStream resourceAsStream;
                if ((resourceAsStream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(this.resourcePath).append("/").append(String.valueOf(id)).toString())) == null) {
                    throw new Exception("oh, shit");
                }
                return resourceAsStream;
            } else {
                throw new Exception("Invalid Resid");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static ResourceFile open(final String resourcePath) {
        try {
            final ResourceFile resourceFile;
            (resourceFile = new ResourceFile()).resourcePath = resourcePath;
            // The leading "/" makes Class.getResourceAsStream resolve an absolute classpath name,
            // whichever class it is called on.
            final InputStream resourceAsStream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(resourcePath).append("/s").toString());
            // Header order: resource count, main resource id, loading scene id, then the string
            // table.
            resourceFile.resourceCount = ResourceLoader.readPackedInt(resourceAsStream);
            resourceFile.mainId = ResourceLoader.readPackedInt(resourceAsStream);
            resourceFile.loadingId = ResourceLoader.readPackedInt(resourceAsStream);
            // One slot per resource id.
            resourceFile.slots = new Object[resourceFile.resourceCount];
            resourceFile.strings = StringTable.load(resourceAsStream);
            resourceAsStream.close();
            return resourceFile;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to the type variable is unchecked, so the original throwable leaves as is,
        // checked ones included. The RuntimeException return type only lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}
