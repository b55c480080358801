/*
 * Asks the runtime for a collection when free heap falls below a given size.
 */
package unnamed;

/** Frees heap before a large allocation. */
public final class MemoryManager {

    /** Runs the collector when fewer than the given number of bytes are free. */
    public static void reserve(int bytes) {
        // Only free memory is checked, not total memory. System.gc is a request, so the memory may
        // still be short afterwards.
        if (Runtime.getRuntime().freeMemory() < bytes) {
            System.gc();
        }
    }
}
