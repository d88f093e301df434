package app.gate;

/**
 * Registered by the host for one entry type: gives an entry's label and acts on it.
 */
public interface RecordHandler {
   String decode(byte[] data, int off, int len);

   void handle(int action, int id, int storedId, byte[] data, int off, int len);
}
