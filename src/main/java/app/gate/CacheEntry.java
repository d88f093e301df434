package app.gate;

/**
 * One cached ad record: its id, the RMS record it lies in, the record's bytes (body after
 * headerSize bytes, bodyLength long) and the record ids it refers to.
 */
public class CacheEntry {
   public int id;
   public int recordId;
   public byte[] data;
   public int headerSize;
   public int bodyLength;
   public int[] refs;
}
