import javax.microedition.rms.RecordStore;

/**
 * Opens and closes the record store named recordName; a new, empty store gets its default
 * records, an existing one is read.
 **/
public abstract class RecordStoreBase {
    public String recordName;
    public RecordStore recordStore = null;

    public RecordStoreBase(final String name) {
        this.recordName = name;
    }

    public abstract void createRecords() throws Exception;

    public abstract void loadScores() throws Exception;

    public final void openStore() throws Exception {
        this.recordStore = RecordStore.openRecordStore(this.recordName, true);
        if (this.recordStore.getNumRecords() == 0) {
            this.createRecords();
        } else {
            this.loadScores();
        }
    }

    public final void closeStore() throws Exception {
        this.recordStore.closeRecordStore();
        this.recordStore = null;
    }
}
