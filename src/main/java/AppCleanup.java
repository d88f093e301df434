import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Clean-up of the ad loader before its MIDlet ends.
 **/
public final class AppCleanup {
    private AppCleanup() {}

    /**
     * Deletes the loader's own record stores when cleanupRMS is set.
     **/
    public static void cleanup(MIDlet midlet, boolean cleanupRMS) {
        if (cleanupRMS) {
            String[] names = {"zelfi", "zelfiwml"};
            for (int i = 0; i < names.length; i++) {
                try {
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                }
            }
        }
    }
}
