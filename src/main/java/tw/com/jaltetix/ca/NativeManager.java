/*
 * Keeps one shared instance that loads the chttl native library at most once; initialize sets the
 * flag before trying the load, so any later call returns at once, even when the load failed.
 */
package tw.com.jaltetix.ca;

public class NativeManager {

    // 晶片卡模組的原生函式庫
    private static final String LIBRARY_NAME = "chttl";

    private static NativeManager instance = null;

    private boolean loaded = false;

    public static NativeManager getManager() {
        if (instance == null) {
            instance = new NativeManager();
        }
        return instance;
    }

    private NativeManager() {

    }

    public void initialize() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            System.loadLibrary(LIBRARY_NAME);
        } catch (Throwable t) {
        }
    }
}
