package app.gate;

/**
 * The ad calls the gate offers its host, through MidletHost.gate.
 */
public interface Cacheable {
   CacheEntry loadEntry(int id);

   String getRecordLabel(int recordId);

   void handleEntry(int action, CacheEntry entry, int recordId);

   void releaseEntry(CacheEntry entry);

   void reportUsage();
}
