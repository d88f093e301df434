package app.gate;

import java.io.OutputStream;

/**
 * Output buffer for one RMS record. bytes() is the array itself, so a reader may fill it directly
 * and then count the bytes with advance().
 */
public class RecordBuffer extends OutputStream {
   private byte[] data;
   private int count;

   public RecordBuffer(int size) {
      this.data = new byte[size];
   }

   // Writes over the given array from its start.
   public RecordBuffer(byte[] writeOver) {
      this.data = writeOver;
   }

   public void write(int b) {
      if(this.count == this.data.length) {
         byte[] bigger = new byte[this.data.length * 2 + 16];
         System.arraycopy(this.data, 0, bigger, 0, this.count);
         this.data = bigger;
      }

      this.data[this.count++] = (byte)b;
   }

   public byte[] bytes() {
      return this.data;
   }

   public int size() {
      return this.count;
   }

   public void advance(int n) {
      this.count += n;
   }
}
