/*
 * Gates a MIDlet behind periodic network syncs and serves downloaded entries from a record store
 * whose first four records hold settings, an id-to-group index, an access table and the head of an
 * event chain. install creates an instance, registers it with MidletHost and loads settings and
 * the index. checkDisabled calls checkAccess, which may block the caller while run talks to the
 * server on a second thread; the two threads coordinate through the progress field and this
 * object's monitor. run uploads the queued event records, clears them, and hands the reply to
 * load, which rebuilds the stored entries, records, rotation groups and index. Between syncs,
 * loadEntry, isAllowed and consumeAccess pick entries and count down their uses, while appendEvent
 * queues events for the next upload.
 */
package app.gate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AccessGate implements Cacheable, Runnable, CommandListener {
   /**
    * Handshake value shared with the sync thread: -1 while waiting for the user's Ok, then 0 to
    * 100 as run reports progress; 100 ends the wait in checkAccess.
    */
   private transient int progress;
   /**
    * Built by showError and opened by the Help command.
    */
   private transient String errorUrl;
   /**
    * Shared by every instance; it stays null if opening fails in the static initializer, and every
    * store access below sits inside a catch.
    */
   private static RecordStore store;
   private static final Command okCommand;
   private static final Command quitCommand;
   private static final Command continueCommand;
   private static final Command helpCommand;
   private RecordBuffer buffer;
   /**
    * Settings keyed by keyOf strings such as "1.103", stored as strings and persisted to record 1
    * by saveValues.
    */
   private Hashtable values = new Hashtable();
   /**
    * Set by every setValue so that saveValues only rewrites record 1 after a change.
    */
   private boolean dirty;
   /**
    * Maps an entry id to the record id of its rotation group; it mirrors record 2.
    */
   private Hashtable recordIndex = new Hashtable();
   /**
    * Cached bytes of record 3; loaded lazily by isAllowed and replaced by readRecords.
    */
   private byte[] accessTable;
   /**
    * Cached 12-byte header of record 4: first event record id, last event record id and total
    * payload bytes to upload.
    */
   private byte[] chainRecord;

   static {
      try {
         store = RecordStore.openRecordStore("GS_WRAP", true);
         byte[] b = new byte[0];

         // Records 1-4 are reserved: settings, index, access table, event chain.
         while(store.getNumRecords() < 4) {
            // Empty records keep ids 1 to 4 reserved, since a new store hands out ids from 1 and
            // all later data records get ids above 4.
            store.addRecord(b, 0, 0);
         }
      } catch (Exception ex) {
      }

      // Type 4 is Command.OK and type 7 is Command.EXIT in the MIDP Command API.
      okCommand = new Command("Ok", 4, 1);
      quitCommand = new Command("Quit", 7, 1);
      continueCommand = new Command("Continue", 7, 1);
      helpCommand = new Command("Help", 4, 1);
   }

   /**
    * Must run before checkDisabled, which casts MidletHost.gate to this class.
    */
   public static void install() {
      AccessGate gate = new AccessGate();
      MidletHost.gate = gate;
      gate.loadSettings();
      gate.loadRecordIndex();
   }

   /**
    * Runs the access check first, so a sync can change setting 1.103 before it is tested; a value
    * of 6 both forces that sync and then ends the MIDlet. Each start is logged as an event of type
    * 3.
    */
   public static void checkDisabled() {
      AccessGate gate = (AccessGate)MidletHost.gate;
      gate.checkAccess();
      if(gate.getLong((short)1, (short)103, 0L, false) == 6L) {
         MidletHost.showMessage("Application temporarily disabled.", null);
         MidletHost.midlet.notifyDestroyed();
      }

      gate.appendEvent((short)3, -1, -1, null);
   }

   // Seconds since roughly 2000-01-01 UTC.
   public static int currentSeconds() {
      // Callers divide this by 60 to get the minute counts kept in settings and in the access
      // table.
      return (int)((System.currentTimeMillis() - 946684800163L) / 1000L);
   }

   private static DataInputStream streamOf(byte[] b) {
      return new DataInputStream(new ByteArrayInputStream(b));
   }

   /**
    * Joins the two shorts with a dot, so (1, 103) gives the key "1.103".
    */
   private static String keyOf(short a, short b) {
      return (new StringBuffer()).append(a).append('.').append(b).toString();
   }

   /**
    * A null value removes the key, which is how markChecked clears its marker.
    */
   public void setValue(short a, short b, String value) {
      String key = keyOf(a, b);
      if(value != null) {
         this.values.put(key, value);
      } else {
         this.values.remove(key);
      }

      this.dirty = true;
   }

   public void setLong(short a, short b, long value) {
      this.setValue(a, b, String.valueOf(value));
   }

   public String getValue(short a, short b) {
      return (String)this.values.get(keyOf(a, b));
   }

   /**
    * Returns dflt when the key is missing or its text is not a number; with set true that default
    * is also stored, marking the settings dirty.
    */
   public long getLong(short a, short b, long dflt, boolean set) {
      String value = this.getValue(a, b);
      if(value != null) {
         try {
            return Long.parseLong(value);
         } catch (Exception ex) {
         }
      }

      if(set) {
         this.setLong(a, b, dflt);
      }

      return dflt;
   }

   /**
    * Returns null while the marker from markChecked is set, for unknown ids, or on any store or
    * read failure.
    */
   public CacheEntry loadEntry(int id) {
      CacheEntry result = null;
      if(!this.hasMarker()) {
         Integer value = (Integer)this.recordIndex.get(new Integer(id));
         if(value != null) {
            try {
               int r = value.intValue();
               byte[] chain = store.getRecord(r);
               // Group records are a cursor byte, a count byte and count record ids, as readGroups
               // writes them; the cursor picks the id served now.
               if(chain != null && chain.length > 2) {
                  DataInputStream cs = streamOf(chain);
                  byte cursor = cs.readByte();
                  byte count = cs.readByte();
                  MidletHost.skip(cs, cursor * 4);
                  int rid = cs.readInt();
                  byte[] entry = store.getRecord(rid);
                  if(entry != null && entry.length > 0) {
                     DataInputStream es = streamOf(entry);
                     result = new CacheEntry();
                     result.id = es.readInt();
                     result.recordId = rid;
                     result.data = entry;
                     // Nine header bytes come before the body: id int, body length int and
                     // reference count byte, as readRecords writes them.
                     result.headerSize = 9;
                     result.bodyLength = es.readInt();
                     byte refCount = es.readByte();
                     MidletHost.skip(es, result.bodyLength);
                     result.refs = new int[refCount];

                     for(int i = 0; i < refCount; ++i) {
                        result.refs[i] = es.readInt();
                     }
                  }

                  // Advance the rotation cursor to the next allowed entry.
                  cursor = (byte)(cursor + 1);
                  boolean found = false;

                  for(byte i = 0; i < count; ++i) {
                     if(cursor >= count) {
                        cursor = 0;
                        cs = streamOf(chain);
                        MidletHost.skip(cs, 2);
                     }

                     if(this.isAllowed(cs.readInt())) {
                        // Only the cursor byte changes, and the group record is rewritten so the
                        // rotation survives a restart.
                        chain[0] = cursor;
                        store.setRecord(r, chain, 0, chain.length);
                        found = true;
                        break;
                     }

                     ++cursor;
                  }

                  // When no id in the group passes isAllowed, the marker is set and later calls
                  // return null until a sync clears it.
                  this.markChecked(!found);
                  return result;
               }
            } catch (Exception ex) {
            }
         }
      }

      return result;
   }

   /**
    * Data records carry an id int and a handler type int before an 8-byte offset payload; a
    * missing handler, an empty record or any failure yields "Info".
    */
   public String getRecordLabel(int recordId) {
      try {
         byte[] entry = store.getRecord(recordId);
         if(entry != null && entry.length > 0) {
            DataInputStream es = streamOf(entry);
            es.readInt();
            RecordHandler handler = MidletHost.handlerFor(es.readInt());
            return handler == null?"Info":handler.decode(entry, 8, entry.length - 8);
         } else {
            return "Info";
         }
      } catch (Exception ex) {
         return "Info";
      }
   }

   /**
    * Uses the same id and type header as getRecordLabel and passes the handler the caller's
    * action, the entry id, the stored id and the payload after byte 8.
    */
   public void handleEntry(int action, CacheEntry entry, int recordId) {
      try {
         byte[] record = store.getRecord(recordId);
         if(record != null && record.length > 0) {
            DataInputStream rs = streamOf(record);
            int storedId = rs.readInt();
            RecordHandler handler = MidletHost.handlerFor(rs.readInt());
            if(handler != null) {
               handler.handle(action, entry.id, storedId, record, 8, record.length - 8);
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Counts one use of the entry's record against the access table, then logs an event of type 1
    * for the entry id.
    */
   public void releaseEntry(CacheEntry e) {
      this.consumeAccess(e.recordId);
      this.appendEvent((short)1, e.id, -1, null);
   }

   // Record 4 holds the event chain: first record id, last record id, total payload length.
   public void appendEvent(short type, int id, int id2, byte[] data) {
      try {
         // Each event record starts with a 4-byte next pointer, a 4-byte time and a 2-byte type;
         // ids add 4 bytes each.
         int length = 10;
         if(id != -1) {
            length += 4;
         }

         if(id2 != -1) {
            length += 4;
         }

         // A data length short is written when id is -1 or id2 is set. Example: type 3 with no ids
         // or data is 10 + 2 = 12 bytes.
         boolean hasData2 = id == -1 || id2 != -1;
         if(hasData2) {
            length += 2;
         }

         if(data != null) {
            length += data.length;
         }

         DataOutputStream ds = this.newOutBufferFor(new byte[length]);
         // The next pointer stays 0 until a later event is appended after this one.
         ds.writeInt(0);
         ds.writeInt(currentSeconds());
         ds.writeShort(type);
         if(id != -1) {
            ds.writeInt(id);
         }

         if(id2 != -1) {
            ds.writeInt(id2);
         }

         if(hasData2) {
            ds.writeShort(data == null?0:data.length);
         }

         if(data != null) {
            ds.write(data);
         }

         int newRecord = this.addNewRecord();
         this.ensureChainRecord();
         DataInputStream cs = streamOf(this.chainRecord);
         int first = cs.readInt();
         int last = cs.readInt();
         int count = cs.readInt();
         if(first == 0) {
            first = newRecord;
         }

         if(last != 0) {
            byte[] lastRecord = store.getRecord(last);
            // Only the first four bytes of the previous tail are overwritten with the new record
            // id; advance makes the buffer size cover the rest so saveRecord writes the whole
            // record back.
            DataOutputStream lastStream = newOutBufferFor(lastRecord);
            lastStream.writeInt(newRecord);
            this.buffer.advance(lastRecord.length - 4);
            this.saveRecord(last);
         }

         last = newRecord;
         // The next pointer is left out of the upload, because run sends each record from byte 4,
         // so only length - 4 counts toward the total.
         count = count + length - 4;
         DataOutputStream cs2 = newOutBufferFor(this.chainRecord);
         cs2.writeInt(first);
         cs2.writeInt(last);
         cs2.writeInt(count);
         this.saveRecord(4);
      } catch (Exception ex) {
      }

   }

   /**
    * Resets the header before deleting the linked records, so a failure mid-walk leaves unlinked
    * records that rebuildIndex later deletes, not a header pointing at deleted ones.
    */
   private void clearChain() {
      try {
         this.ensureChainRecord();
         DataInputStream cs = streamOf(this.chainRecord);
         int first = cs.readInt();
         if(first == 0) {
            return;
         }

         this.chainRecord = new byte[12];
         store.setRecord(4, this.chainRecord, 0, 12);

         while(first != 0) {
            byte[] chain = store.getRecord(first);
            cs = streamOf(chain);
            int next = cs.readInt();
            store.deleteRecord(first);
            first = next;
         }
      } catch (Exception ex) {
      }

   }

   /**
    * A missing or empty record 4 becomes 12 zero bytes, meaning an empty chain with first and last
    * both 0.
    */
   private void ensureChainRecord() throws RecordStoreException {
      if(this.chainRecord == null) {
         this.chainRecord = store.getRecord(4);
      }

      if(this.chainRecord == null || this.chainRecord.length == 0) {
         this.chainRecord = new byte[12];
      }

   }

   /**
    * Empties records 2 and 3 to a single zero count byte, then deletes every record above 4 that
    * is not linked from the event chain, which drops all entries, records and groups from earlier
    * syncs.
    */
   private void rebuildIndex() {
      try {
         store.setRecord(2, new byte[1], 0, 1);
         store.setRecord(3, new byte[1], 0, 1);
         this.recordIndex.clear();
         this.accessTable = null;
         Hashtable hash = new Hashtable();
         final RecordEnumeration re = store.enumerateRecords(null, null, false);

         while(re.hasNextElement()) {
            int si = re.nextRecordId();
            if(si > 4) {
               Integer val = new Integer(si);
               hash.put(val, val);
            }
         }

         re.destroy();
         this.ensureChainRecord();
         DataInputStream cs = streamOf(this.chainRecord);
         int first = cs.readInt();

         // Keep the records still linked in the event chain.
         while(first != 0) {
            byte[] records = store.getRecord(first);
            cs = streamOf(records);
            hash.remove(new Integer(first));
            first = cs.readInt();
         }

         Enumeration e = hash.keys();

         while(e.hasMoreElements()) {
            Integer i = (Integer)e.nextElement();
            store.deleteRecord(i.intValue());
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Sets the marker first so a load that fails halfway leaves loadEntry returning null. Each
    * section refers by index to the record ids made by the one before: records to entries, groups
    * to records, index to groups.
    */
   public void load(DataInputStream ds) throws IOException {
      this.markChecked(true);
      this.rebuildIndex();
      this.loadValues(ds);
      int[] entries = this.readEntries(ds);
      this.setProgress(60);
      int[] records = this.readRecords(ds, entries);
      this.setProgress(70);
      int[] groups = this.readGroups(ds, records);
      this.setProgress(80);
      this.readIndex(ds, groups);
      this.setProgress(90);
      // The marker stays set only when the reply held no records.
      this.markChecked(records.length == 0);
   }

   public void loadSettings() {
      try {
         byte[] ex = store.getRecord(1);
         if(ex != null && ex.length > 0) {
            this.loadValues(streamOf(ex));
         }
      } catch (Exception e) {
      }

   }

   /**
    * The count byte comes first, then key and value pairs; pairs are added to the current table
    * without clearing it.
    */
   private void loadValues(DataInputStream ds) throws IOException {
      for(byte i = ds.readByte(); i-- > 0; this.values.put(ds.readUTF(), ds.readUTF())) {
         ;
      }

   }

   public void saveValues() {
      if(this.dirty) {
         try {
            // Initial buffer size: one count byte plus, per pair, two 2-byte UTF length prefixes
            // and the UTF-8 bytes of key and value.
            int size = 1;
            Enumeration keys = this.values.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               String value = (String)this.values.get(key);
               size += 4 + key.getBytes("utf-8").length + value.getBytes("utf-8").length;
            }

            DataOutputStream ds = this.newOutBuffer(size);
            ds.writeByte(this.values.size());
            Enumeration keys2 = this.values.keys();

            while(keys2.hasMoreElements()) {
               String key2 = (String)keys2.nextElement();
               ds.writeUTF(key2);
               ds.writeUTF((String)this.values.get(key2));
            }

            // dirty is cleared only after record 1 is written, so a failed write is retried by the
            // next save.
            this.saveRecord(1);
            this.dirty = false;
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Stores each downloaded entry as id int, type int and body, and returns the new record ids in
    * stream order. A store failure returns an empty array, while read errors propagate to run.
    */
   private int[] readEntries(DataInputStream ds) throws IOException {
      try {
         byte e = ds.readByte();
         int[] ids = new int[e];

         for(int i = 0; i < e; ++i) {
            int id = ds.readInt();
            int type = ds.readInt();
            // readSize rejects a negative length or one larger than the space left in the store
            // before the buffer is allocated.
            int length = readSize(ds);
            DataOutputStream out = this.newOutBuffer(8 + length);
            out.writeInt(id);
            out.writeInt(type);
            // The body is read straight into the buffer's array after the two ints already written
            // there.
            this.readInto(ds, 8, length);
            ids[i] = this.addNewRecord();
         }

         return ids;
      } catch (RecordStoreException ex) {
         return new int[0];
      }
   }

   private int[] readRecords(DataInputStream ds, int[] groups) throws IOException {
      try {
         byte e = ds.readByte();
         int[] ids = new int[e];
         int[] orders = new int[e];

         int length;
         byte refCount;
         // Each record is written as id, body length, reference count, body and then the reference
         // ids, giving the 9-byte header that loadEntry reads.
         for(int length1 = 0; length1 < e; ++length1) {
            int chainTable = ds.readInt();
            length = readSize(ds);
            refCount = ds.readByte();
            if(refCount < 0) {
               throw new IOException("Invalid reference count");
            }
            // This int becomes the access table's count byte and 3-byte expiration. Example: high
            // byte 5 with low bytes all set gives five uses and no expiry.
            orders[length1] = ds.readInt();
            DataOutputStream chainCount = this.newOutBuffer(9 + length + 4 * refCount);
            chainCount.writeInt(chainTable);
            chainCount.writeInt(length);
            chainCount.writeByte(refCount);
            this.readInto(ds, 9, length);

            for(byte newRecord = 0; newRecord < refCount; ++newRecord) {
               // Each reference is a byte index into the ids array passed in, turned into a record
               // id through idAt.
               int ref = idAt(groups, ds.readByte());
               chainCount.writeInt(ref);
            }

            ids[length1] = this.addNewRecord();
         }

         // Builds the access table: a count byte, then 8 bytes per record, its new record id and
         // its order int, matching the layout isAllowed scans.
         DataOutputStream out = this.newOutBuffer(1 + e * 8);
         out.writeByte(e);

         for(int i = 0; i < e; ++i) {
            length = ids[i];
            out.writeInt(length);
            out.writeInt(orders[i]);
         }

         this.accessTable = this.buffer.bytes();
         this.saveRecord(3);
         return ids;
      } catch (RecordStoreException ex) {
         return new int[0];
      }
   }

   /**
    * Each group record starts with cursor 0 and a count byte, followed by the record ids picked by
    * index from the ids array passed in.
    */
   private int[] readGroups(DataInputStream ds, int[] types) throws IOException {
      try {
         byte e = ds.readByte();
         int[] ids = new int[e];

         for(int i = 0; i < e; ++i) {
            byte count = ds.readByte();
            DataOutputStream out = this.newOutBuffer(2 + 4 * count);
            out.writeByte(0);
            out.writeByte(count);

            for(byte ii = 0; ii < count; ++ii) {
               byte refType = ds.readByte();
               out.writeInt(idAt(types, refType));
            }

            ids[i] = this.addNewRecord();
         }

         return ids;
      } catch (RecordStoreException ex) {
         return new int[0];
      }
   }

   /**
    * Writes entry id and group record id pairs to record 2 and fills recordIndex with the same
    * pairs.
    */
   private void readIndex(DataInputStream ds, int[] groups) throws IOException {
      try {
         byte e = ds.readByte();
         DataOutputStream out = this.newOutBuffer(1 + e * 8);
         out.writeByte(e);

         for(int i = 0; i < e; ++i) {
            int id = ds.readInt();
            out.writeInt(id);
            int record = idAt(groups, ds.readByte());
            out.writeInt(record);
            this.recordIndex.put(new Integer(id), new Integer(record));
         }

         this.saveRecord(2);
      } catch (RecordStoreException ex) {
      }

   }

   /**
    * Rebuilds recordIndex from record 2; on failure it is left empty, so loadEntry returns null
    * for every id.
    */
   public void loadRecordIndex() {
      try {
         this.recordIndex.clear();
         byte[] ex = store.getRecord(2);
         if(ex != null && ex.length > 0) {
            DataInputStream ds = streamOf(ex);

            for(byte e = ds.readByte(); e-- > 0; this.recordIndex.put(new Integer(ds.readInt()), new Integer(ds.readInt()))) {
               ;
            }
         }

      } catch (Exception e) {
      }
   }

   // Access table entries: id (4), remaining count (1), expiration in minutes (3).
   private boolean isAllowed(int entryId) {
      try {
         if(this.accessTable == null) {
            this.accessTable = store.getRecord(3);
         }

         DataInputStream e = streamOf(this.accessTable);

         // The loop update skips the 4 bytes of count and expiration of each entry that does not
         // match.
         for(byte total = e.readByte(); total-- > 0; MidletHost.skip(e, 4)) {
            if(entryId == e.readInt()) {
               byte count = e.readByte();
               int expiration = e.readUnsignedByte() << 16 | e.readUnsignedShort();
               // A count of -1 means unlimited uses and an expiration of 16777215 means no expiry;
               // otherwise the current minute must not be past the stored one.
               return (count == -1 || count > 0) && (expiration == 16777215 || currentSeconds() / 60 <= expiration);
            }
         }

         // Ids missing from the table, and any read failure, are treated as allowed.
         return true;
      } catch (Exception ex) {
         return true;
      }
   }

   private void consumeAccess(int entryId) {
      try {
         DataInputStream e = streamOf(this.accessTable);
         byte total = e.readByte();

         for(byte i = 0; i < total; ++i) {
            int id = e.readInt();
            byte count = e.readByte();
            MidletHost.skip(e, 3);
            if(entryId == id) {
               if(count > 0) {
                  // Entry i starts at 1 + i * 8 and its count byte follows the 4-byte id. Example:
                  // i = 2 updates byte 21. Counts of 0 or -1 are left as they are.
                  this.accessTable[1 + i * 8 + 4] = (byte)(count - 1);

                  try {
                     store.setRecord(3, this.accessTable, 0, this.accessTable.length);
                  } catch (RecordStoreException ex) {
                  }
               }
               break;
            }
         }
      } catch (IOException ex) {
      }

   }

   /**
    * The marker is key "2.1": "T" while set, removed when cleared, and saved at once.
    */
   private void markChecked(boolean checked) {
      this.setValue((short)2, (short)1, checked?"T":null);
      this.saveValues();
   }

   private boolean hasMarker() {
      return this.getValue((short)2, (short)1) != null;
   }

   /**
    * Runs on the thread started by checkAccess; a successful pass ends with setProgress(100),
    * while a failure shows the error form and the waiting thread continues only through its
    * commands.
    */
   public void run() {
      int errorCode = 0;
      Exception cause = null;
      // A nonzero setting 1.400 takes precedence over the id stored in the /.gsid resource.
      int gsid = (int)this.getLong((short)1, (short)400, 0L, false);
      int appId1 = 0;
      int adId = 0;

      try {
         DataInputStream ids = new DataInputStream(this.getResource("/.gsid"));
         int storedGsid = ids.readInt();
         if(gsid == 0) {
            gsid = storedGsid;
         }

         appId1 = ids.readInt();
         adId = ids.readInt();
         ids.close();
      } catch (Throwable ex) {
      }

      // Up to three attempts; each failure records its error code and cause, and only the last
      // failure is shown.
      for(int retry = 0; retry < 3; ++retry) {
         this.setProgress(0);
         InputStream input = null;
         OutputStream output = null;
         StreamConnection ses = null;

         try {
            ses = this.openConnection();
            input = ses.openInputStream();
            output = ses.openOutputStream();
            DataOutputStream out = new DataOutputStream(output);
            RecordBuffer headerBuffer = new RecordBuffer(100);
            this.writeHeader(new DataOutputStream(headerBuffer));
            byte[] header = headerBuffer.bytes();
            int hlen = headerBuffer.size();
            int count = 0;
            if(this.chainRecord == null) {
               this.chainRecord = store.getRecord(4);
            }

            byte[] record = null;
            int first = 0;
            if(this.chainRecord != null && this.chainRecord.length != 0) {
               DataInputStream cstream = streamOf(this.chainRecord);
               first = cstream.readInt();
               cstream.readInt();
               count = cstream.readInt();
            }

            // The declared length counts the header and the queued event payloads from record 4 on
            // top of a fixed part.
            out.writeInt(18 + hlen + count);
            out.writeShort(9);
            out.writeShort(0);
            this.setProgress(5);
            out.writeShort(770);
            out.writeInt(MidletHost.appId);
            out.writeInt(gsid);
            out.writeInt(appId1);
            out.writeInt(adId);
            out.write(header, 0, hlen);
            this.setProgress(30);

            // Follows the next pointers from the first event record, sending each record without
            // its 4-byte pointer.
            for(; first > 0; first = streamOf(record).readInt()) {
               record = store.getRecord(first);
               out.write(record, 4, record.length - 4);
            }

            output.flush();
            this.setProgress(50);
            DataInputStream ds = new DataInputStream(input);
            MidletHost.skip(ds, 8);
            // Queued events are dropped only after the request is flushed and a reply is being
            // read, before load replaces the stored entries.
            this.clearChain();
            this.load(ds);
            long now = (long)(currentSeconds() / 60);
            long sessionDuration = this.getLong((short)1, (short)101, 2880L, false);
            this.setLong((short)2, (short)2, now);
            // The next forced sync falls due at now plus setting 1.101 minutes, 2880 by default,
            // and counter 2.5 restarts at 1.
            this.setLong((short)2, (short)3, now + sessionDuration);
            this.setLong((short)2, (short)5, 1L);
            this.saveValues();
            this.setProgress(100);
            return;
         } catch (RecordStoreException ex) {
            cause = ex;
            errorCode = 1;
            // After a store failure the chain is cleared so a retry does not send a partly written
            // chain.
            this.clearChain();
         } catch (SecurityException ex) {
            cause = ex;
            errorCode = 2;
         } catch (IOException ex) {
            cause = ex;
            errorCode = 3;
         } catch (Exception ex) {
            errorCode = 4;
            cause = ex;
         } finally {
            try {
               if(input != null) {
                  input.close();
               }

               if(output != null) {
                  output.close();
               }

               if(ses != null) {
                  ses.close();
               }
            } catch (IOException ex) {
            }
         }
      }

      this.showError(appId1, gsid, adId, cause, errorCode);
   }

   /**
    * Remaining offline uses are 1 + setting 1.107 - counter 2.5. Example: 1.107 = 3 and 2.5 = 2
    * gives 2, and the form offers Continue; a result of 0 or less offers only Quit and Help.
    */
   private final void showError(int appId1, int gsid, int adId, Throwable cause, int errorCode) {
      Form form = new Form("Access denied");
      long accessCount = this.getLong((short)1, (short)107, 0L, false);
      long accessUsed = this.getLong((short)2, (short)5, 1L, false);
      long freeTrys = 1L + accessCount - accessUsed;
      String message = cause.getMessage();
      form.append((new StringBuffer()).append("Unable to reach Sponsorlink. Please check to make sure your phone has service.\n\nFor more information, please select the \"Help\" option below.  If this also fails to connect to your network, visit wap.sponsorlink.example/error.php?id=").append(errorCode).append(" or contact your service provider.").toString());
      // The Help link carries the error code, the three ids and the encoded cause message.
      this.errorUrl = (new StringBuffer()).append("http://wap.sponsorlink.example/error.php?id=").append(errorCode).append(".").append(appId1).append(".").append(gsid).append(".").append(adId).append(".").append(MidletHost.encode((message == null ? "" : message).getBytes())).toString();
      form.setCommandListener(this);
      form.addCommand(helpCommand);
      if(freeTrys <= 0L) {
         form.addCommand(quitCommand);
      } else {
         form.append((new StringBuffer()).append("\n\nThis application can be used up to ").append(freeTrys).append(" more time(s) before ").append("requiring a network connection. ").toString());
         form.addCommand(continueCommand);
      }

      MidletHost.showForm(form);
   }

   public StreamConnection openConnection() throws IOException {
      return MidletHost.connect();
   }

   /**
    * Increments use counter 2.5 each time, and prompts for a sync unless setting 1.103 is 5; the
    * prompt comes when no sync time is stored, 1.103 is 6, the session end has passed, the marker
    * is set, or the counter before this call has reached setting 1.106.
    */
   public void checkAccess() {
      boolean t = this.getValue((short)2, (short)2) == null;
      long period = this.getLong((short)1, (short)103, 0L, false);
      long sessionDuration = this.getLong((short)1, (short)101, 2880L, false);
      long now = (long)(currentSeconds() / 60);
      long failSafeMinutes = this.getLong((short)1, (short)106, 0L, false);
      long failCount = this.getLong((short)2, (short)5, 0L, false);
      long expired = this.getLong((short)2, (short)2, now, false);
      long endTime = this.getLong((short)2, (short)3, expired + sessionDuration, false);
      boolean force = period == 6L;
      boolean purge = period == 5L;
      // Key 2.4 keeps the first-run time in milliseconds and is sent by writeHeader.
      if(this.getValue((short)2, (short)4) == null) {
         this.setLong((short)2, (short)4, System.currentTimeMillis());
      }

      this.setLong((short)2, (short)5, failCount + 1L);
      this.dirty = true;
      this.saveValues();
      // Example: with 1.106 at 0, the counter is always at least 0, so every call prompts until a
      // sync sets a larger limit.
      if(!purge && (t || force || now > endTime || this.hasMarker() || failCount >= failSafeMinutes)) {
         this.appendEvent((short)8, -1, -1, null);
         this.progress = -1;
         Form form = new Form("Network access required");
         form.append("This application is brought to you FREE by ad sponsors. This means it sometimes downloads ads, which costs you nothing if you have an unlimited data plan. If you don\'t, your normal data access rates apply. See www.sponsorlink.example for full terms.");
         form.setCommandListener(this);
         form.addCommand(okCommand);
         MidletHost.showForm(form);

         try {
            // Holding the monitor lets wait release it to setProgress, which is synchronized too,
            // and each notify wakes this loop.
            synchronized(this) {
               try {
                  // Wait for the user to confirm, then run the sync in the background.
                  while(this.progress < 0) {
                     this.wait();
                  }

                  form.removeCommand(okCommand);
                  Gauge gauge = new Gauge(null, false, 100, 0);
                  form.append(gauge);
                  this.progress = 0;
                  (new Thread(this)).start();

                  // Exits only when progress reaches 100, either from a successful run or from the
                  // Continue command after a failure.
                  while(this.progress < 100) {
                     this.wait();
                     gauge.setValue(this.progress);
                  }
               } catch (InterruptedException ex) {
               }
            }
         } finally {
            // Dismisses the form even if waiting is interrupted.
            MidletHost.dismissForm();
         }

      }
   }

   private synchronized void setProgress(int p) {
      this.progress = p;
      this.notify();
   }

   /**
    * A null value is sent as an empty string so writeUTF gets a string.
    */
   private static final void writeField(DataOutputStream ds, short tag, String value) throws IOException {
      ds.writeShort(tag);
      ds.writeUTF(null == value?"":value);
   }

   private void writeHeader(DataOutputStream ds) throws IOException {
      // The leading byte matches the eight tag and string pairs that follow.
      ds.writeByte(8);
      ds.writeShort(700);
      ds.writeUTF("T");
      writeField(ds, (short)104, this.getValue((short)2, (short)4));
      writeField(ds, (short)5, System.getProperty("microedition.platform"));
      writeField(ds, (short)6, System.getProperty("microedition.profiles"));
      writeField(ds, (short)2, String.valueOf(DeviceInfo.width()));
      writeField(ds, (short)3, String.valueOf(DeviceInfo.height()));
      writeField(ds, (short)105, String.valueOf(this.getLong((short)1, (short)105, 0L, false)));
      int total = 0;

      try {
         // Reports the store's used plus free bytes; it stays 0 if the store cannot be queried.
         total = store.getSize() + store.getSizeAvailable();
      } catch (Exception ex) {
      }

      writeField(ds, (short)1, String.valueOf(total));
   }

   /**
    * Both buffer makers replace the shared buffer, so saveRecord or addNewRecord writes whichever
    * buffer was made last.
    */
   private DataOutputStream newOutBuffer(int initialSize) {
      this.buffer = new RecordBuffer(initialSize);
      return new DataOutputStream(this.buffer);
   }

   private DataOutputStream newOutBufferFor(byte[] data) {
      this.buffer = new RecordBuffer(data);
      return new DataOutputStream(this.buffer);
   }

   private static int readSize(DataInputStream ds) throws IOException, RecordStoreException {
      int size = ds.readInt();
      if(size < 0 || size > store.getSizeAvailable()) {
         throw new IOException("Invalid record length");
      }

      return size;
   }

   private static int idAt(int[] ids, int index) throws IOException {
      if(index < 0 || index >= ids.length) {
         throw new IOException("Invalid record reference");
      }

      return ids[index];
   }

   private void readInto(DataInputStream ds, int off, int count) throws IOException {
      // Needs a buffer already sized to hold off + count bytes; advance then moves the buffer's
      // size past the bytes read.
      ds.readFully(this.buffer.bytes(), off, count);
      this.buffer.advance(count);
   }

   private void saveRecord(int id) throws RecordStoreException {
      byte[] data = this.buffer.bytes();
      store.setRecord(id, data, 0, this.buffer.size());
   }

   private int addNewRecord() throws RecordStoreException {
      byte[] data = this.buffer.bytes();
      return store.addRecord(data, 0, this.buffer.size());
   }

   /**
    * Ok lets checkAccess start the sync, Continue ends its wait after a failure, Quit ends the
    * MIDlet and Help opens the error link.
    */
   public void commandAction(Command command, Displayable c) {
      if(command == okCommand) {
         this.setProgress(0);
      } else if(command == quitCommand) {
         MidletHost.midlet.notifyDestroyed();
      } else if(command == helpCommand) {
         MidletHost.openUrl(this.errorUrl);
      } else if(command == continueCommand) {
         MidletHost.dismissForm();
         this.setProgress(100);
      }

   }

   public InputStream getResource(String filename) {
      return MidletHost.midlet.getClass().getResourceAsStream(filename);
   }

   /**
    * With 1.106 at 0 the next checkAccess prompts, and with 1.107 at 0 showError offers no free
    * uses once counter 2.5 is 1 or more.
    */
   public void reportUsage() {
      this.setLong((short)1, (short)106, 0L);
      this.setLong((short)1, (short)107, 0L);
      this.saveValues();
   }
}
