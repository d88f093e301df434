/*
 * Stand-in for the sponsor server of the sponsorship gate (app.gate.AccessGate). Not the real
 * service: a small socket server on this machine that reads the gate's sync request, prints it,
 * and answers with settings and a few cached ads in the layout AccessGate.load() reads.
 *
 * Start: java stubs/SponsorServer.java [port] [disable]
 * "disable" sends setting 1.103 = 6, which makes the gate end its MIDlet.
 */
import java.io.*;
import java.net.*;

public class SponsorServer {
    static boolean disable = false;

    static int minutesNow() {
        return (int) ((System.currentTimeMillis() - 946684800163L) / 1000L) / 60;
    }

    static void read(DataInputStream in) throws IOException {
        int length = in.readInt();
        System.out.println("sync request, " + length + " bytes");
        System.out.println("  version " + in.readShort() + "." + in.readShort() + " tag " + in.readShort());
        System.out.println("  host app " + in.readInt() + " gsid " + in.readInt() + " app " + in.readInt() + " ad " + in.readInt());
        int fields = in.readByte();
        int used = 26 + 1;
        for (int i = 0; i < fields; i++) {
            short tag = in.readShort();
            String value = in.readUTF();
            used += 4 + value.getBytes("UTF-8").length;
            System.out.println("  header " + tag + " = " + value);
        }
        int events = length + 8 - used;
        while (events > 0) {
            int time = in.readInt();
            short type = in.readShort();
            events -= 6;
            String detail;
            if (type == 1) {
                detail = "entry " + in.readInt();
                events -= 4;
            } else {
                int n = in.readShort();
                in.readFully(new byte[n]);
                detail = n + " data bytes";
                events -= 2 + n;
            }
            System.out.println("  event type " + type + " at " + time + ": " + detail);
        }
    }

    static void setting(DataOutputStream out, String key, String value) throws IOException {
        out.writeUTF(key);
        out.writeUTF(value);
    }

    static void write(DataOutputStream out) throws IOException {
        out.write(new byte[8]);
        // settings: session minutes, starts without a sync, free tries
        out.writeByte(disable ? 4 : 3);
        setting(out, "1.101", "60");
        setting(out, "1.106", "2");
        setting(out, "1.107", "3");
        if (disable) setting(out, "1.103", "6");
        // entries: id, type, labelled data
        String[] labels = {"Island Ferries", "Dike Builders", "Sand and Stones"};
        out.writeByte(labels.length);
        for (int i = 0; i < labels.length; i++) {
            byte[] data = labels[i].getBytes("UTF-8");
            out.writeInt(101 + i);
            out.writeInt(1);
            out.writeInt(data.length);
            out.write(data);
        }
        // records: id, body length, refs, access (count << 24 | expiry minute), body, entry refs
        int never = 0xFFFFFF;
        int[] access = {(1 << 24) | never, (0xFF << 24) | (minutesNow() - 10), (0xFF << 24) | never};
        out.writeByte(3);
        for (int i = 0; i < 3; i++) {
            byte[] body = ("ad body " + (201 + i)).getBytes("UTF-8");
            out.writeInt(201 + i);
            out.writeInt(body.length);
            out.writeByte(1);
            out.writeInt(access[i]);
            out.write(body);
            out.writeByte(i);
        }
        // one group of the three records, found under id 1
        out.writeByte(1);
        out.writeByte(3);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(1);
        out.writeInt(1);
        out.writeByte(0);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        disable = args.length > 1 && args[1].equals("disable");
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("sponsor server stand-in on 127.0.0.1:" + port + (disable ? " (disable)" : ""));
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            try {
                read(new DataInputStream(new BufferedInputStream(s.getInputStream())));
                write(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
                System.out.println("answered");
            } catch (IOException e) {
                System.out.println("error " + e);
            } finally {
                s.close();
            }
            System.out.flush();
        }
    }
}
