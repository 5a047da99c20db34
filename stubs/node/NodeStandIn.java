/*
 * A STAND-IN FOR AN iSENSE NODE, NOT A NODE. No node is at hand, so this single-file program plays
 * one on one end of a socat pseudo-terminal pair (iShell's serial_port is the other end):
 *   java stubs/node/NodeStandIn.java <pty path>
 * It speaks the packet protocol (DLE STX type payload DLE ETX, 0x10 doubled inside), sends a LOG
 * "ready" line at start, answers RESET {0} with a LOG line and RESET {1} by entering the Jennic
 * bootloader, echoes packets of types it does not handle, and prints every packet it receives,
 * decoded, one line each, to standard output. It confirms SerAerial (type 2) transmissions and
 * plays the addressed remote node for OTAP and the Tradav association. In the bootloader it
 * answers every request iShell sends (see bootloaderRequest) on a 128 KiB flash held in memory
 * (chip JN513XR1, flash ST M25P10-A, a MAC at 0x30); run returns it to packets and logs the size
 * and CRC-32 of the programmed image.
 * Commands on standard input, one a line ('#' starts a comment):
 *   packet <type> <hex>     send a packet
 *   text <string>           send the string and a newline as plain bytes
 *   seraerial <src> <dest> <lqi> <hex content>   send a received radio packet (type 2, kind 0)
 *   sleep <ms>              wait
 *   otap drop <n>           lose the next n OTAP data packets (the host must resend them)
 *   otap silent <id>        remote node <id> never answers (OTAP ends FAILED, Tradav waits)
 * Numbers are decimal or 0x hex. Standard output lines:
 *   standin ready <pty>
 *   rx packet type=<t> len=<n> hex=<hex> text="<printable>"
 *   rx seraerial kind=<k> src=<s> dest=<d> lqi=<l> tries=<t> opts=<o> len=<n> content=<hex>
 *   reboot | bootloader entered | bootloader <request> ... | bootloader run <address> image=<n> crc32=<hex>
 *   tx packet type=<t> len=<n> hex=<hex> | tx text <string> | error <message>
 *   otap node=<id> dropped chunk=<c> index=<i> | otap node=<id> chunk=<c> holds=<mask hex>
 *   otap node=<id> done chunks=<n> image=<bytes> crc32=<hex> ok=<true|false>
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

public class NodeStandIn {

    static final int DLE = 0x10, STX = 0x02, ETX = 0x03;
    static final int RESET = 1, SERAERIAL = 2, LOG = 104;
    static final int FLASH_SIZE = 128 * 1024, SECTOR_SIZE = 32 * 1024;
    static final byte[] MAC = { 0x00, 0x15, (byte) 0x8d, 0x00, 0x00, 0x00, 0x12, 0x34 };

    final InputStream in;
    final OutputStream out;
    final byte[] flash = new byte[FLASH_SIZE];
    /** M25P10-A status register; block protection is on until the host writes 0. */
    int statusRegister = 0x1c;
    int programmedEnd = 0;
    volatile boolean bootloader = false;

    NodeStandIn(String pty) throws IOException {
        in = new FileInputStream(pty);
        out = new FileOutputStream(pty);
        Arrays.fill(flash, (byte) 0xff);
        System.arraycopy(MAC, 0, flash, 0x30, MAC.length);
        for (int i = 0x38; i < 0x50; i++) // licence part of the header
            flash[i] = (byte) (0xa0 + i - 0x38);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java NodeStandIn.java <pty path>");
            System.exit(2);
        }
        NodeStandIn node = new NodeStandIn(args[0]);
        Thread reader = new Thread(node::readPort, "pty reader");
        reader.setDaemon(true);
        reader.start();
        node.log(2, "ready");
        say("standin ready " + args[0]);
        node.readCommands();
        reader.join(); // stdin closed: go on answering until the pty closes
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---------------------------------------------------------------- commands from stdin

    void readCommands() throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.trim().startsWith("#"))
                continue;
            int hash = line.indexOf(" #");
            if (hash >= 0)
                line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty())
                continue;
            try {
                command(line);
            } catch (Exception e) {
                say("error " + line + ": " + e);
            }
        }
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "packet":
                sendPacket(number(w[1]), hex(w.length > 2 ? String.join("", Arrays.copyOfRange(w, 2, w.length)) : ""));
                break;
            case "text": {
                String text = line.substring(4).trim();
                writePort((text + "\n").getBytes(StandardCharsets.UTF_8));
                say("tx text " + text);
                break;
            }
            case "seraerial": {
                byte[] content = hex(w.length > 4 ? String.join("", Arrays.copyOfRange(w, 4, w.length)) : "");
                int src = number(w[1]), dest = number(w[2]), lqi = number(w[3]);
                // kind(1) src(2) dest(2) lqi(1) tries(1) opts(1) len(1) content, big-endian
                byte[] p = new byte[9 + content.length];
                p[0] = 0;
                p[1] = (byte) (src >> 8);
                p[2] = (byte) src;
                p[3] = (byte) (dest >> 8);
                p[4] = (byte) dest;
                p[5] = (byte) lqi;
                p[6] = 0;
                p[7] = 0;
                p[8] = (byte) content.length;
                System.arraycopy(content, 0, p, 9, content.length);
                sendPacket(SERAERIAL, p);
                break;
            }
            case "sleep":
                Thread.sleep(number(w[1]));
                break;
            case "otap": otapCommand(w); break;
            default:
                say("error unknown command: " + line);
        }
    }

    static int number(String s) {
        return s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static byte[] hex(String s) {
        if (s.startsWith("0x"))
            s = s.substring(2);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String toHex(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len; i++)
            s.append(String.format("%02x", b[i] & 0xff));
        return s.toString();
    }

    // ---------------------------------------------------------------- the pty

    synchronized void writePort(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    void sendPacket(int type, byte[] payload) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(DLE);
        f.write(STX);
        for (int i = -1; i < payload.length; i++) {
            int b = i < 0 ? type & 0xff : payload[i] & 0xff;
            f.write(b);
            if (b == DLE)
                f.write(DLE);
        }
        f.write(DLE);
        f.write(ETX);
        writePort(f.toByteArray());
        say("tx packet type=" + type + " len=" + payload.length + " hex=" + toHex(payload, 0, payload.length));
    }

    /** LOG packet: log type (0 debug, 1 fatal, other plain), then the text. */
    void log(int logType, String text) throws IOException {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[t.length + 1];
        p[0] = (byte) logType;
        System.arraycopy(t, 0, p, 1, t.length);
        sendPacket(LOG, p);
    }

    void readPort() {
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean inFrame = false, afterDle = false;
            while (true) {
                if (bootloader) {
                    bootloaderRequest();
                    continue;
                }
                int b = in.read();
                if (b < 0)
                    break;
                if (!afterDle && b == DLE) {
                    afterDle = true;
                    continue;
                }
                if (afterDle) {
                    afterDle = false;
                    if (b == STX) {
                        inFrame = true;
                        frame.reset();
                        continue;
                    }
                    if (b == ETX && inFrame) {
                        inFrame = false;
                        byte[] data = frame.toByteArray();
                        if (data.length > 0)
                            packet(data[0] & 0xff, Arrays.copyOfRange(data, 1, data.length));
                        continue;
                    }
                    if (b != DLE) {
                        inFrame = false;
                        continue;
                    }
                }
                if (inFrame)
                    frame.write(b);
            }
        } catch (IOException e) {
            say("error pty: " + e);
        }
        say("pty closed");
        System.exit(0);
    }

    void packet(int type, byte[] payload) throws IOException {
        String text = new String(payload, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e]", ".");
        say("rx packet type=" + type + " len=" + payload.length + " hex=" + toHex(payload, 0, payload.length)
                + " text=\"" + text + "\"");
        if (type == RESET && payload.length > 0 && payload[0] == 1) {
            bootloader = true;
            say("bootloader entered");
        } else if (type == RESET) {
            say("reboot");
            log(2, "rebooted");
            log(2, "ready");
        } else if (type == SERAERIAL) {
            if (payload.length >= 9)
                say("rx seraerial kind=" + payload[0] + " src=" + u16(payload, 1) + " dest=" + u16(payload, 3)
                        + " lqi=" + (payload[5] & 0xff) + " tries=" + (payload[6] & 0xff) + " opts="
                        + (payload[7] & 0xff) + " len=" + (payload[8] & 0xff) + " content="
                        + toHex(payload, 9, payload.length - 9));
            handleSerAerial(payload);
        } else {
            sendPacket(type, payload); // echo the types a node program does not handle here
        }
    }

    static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    // ---------------------------------------------------------------- SerAerial (type 2)

    /** OTAP: per remote node id, the data received (address -> bytes) and the packets held per chunk (a bit mask) */
    final java.util.Map<Integer, java.util.TreeMap<Integer, byte[]>> otapImages = new java.util.HashMap<>();
    final java.util.Map<Integer, java.util.Map<Integer, Long>> otapHeld = new java.util.HashMap<>();
    /** OTAP data packets still to lose (`otap drop <n>`) */
    int otapDrop = 0;
    /** Remote node ids that never answer (`otap silent <id>`) */
    final java.util.Set<Integer> silentNodes = new java.util.HashSet<>();

    /**
     * A transmission from the host: the node confirms it, then plays the addressed remote node
     * for OTAP (0x50 DATA, 0x51 REQUEST answered by 0x52 REPLY, 0x53 DONE answered by 0x54
     * DONE_REPLY) and Tradav association (0x67 answered by 0x68 success 1).
     */
    synchronized void handleSerAerial(byte[] payload) throws IOException {
        if (payload.length < 9 || payload[0] != 0)
            return;
        int src = u16(payload, 1), node = u16(payload, 3);
        byte[] c = Arrays.copyOfRange(payload, 9, Math.min(payload.length, 9 + (payload[8] & 0xff)));
        sendSerAerial(1, src, node, 0, 1, new byte[0]);
        if (c.length == 0 || silentNodes.contains(node))
            return;
        switch (c[0] & 0xff) {
            case 0x50: { // DATA chunk(2) index(1) address(4) len(1) data
                int chunk = u16(c, 1), index = c[3] & 0xff;
                if (otapDrop > 0) {
                    otapDrop--;
                    say("otap node=" + node + " dropped chunk=" + chunk + " index=" + index);
                    break;
                }
                int address = (u16(c, 4) << 16) | u16(c, 6);
                otapImages.computeIfAbsent(node, k -> new java.util.TreeMap<>()).put(address,
                        Arrays.copyOfRange(c, 9, 9 + (c[8] & 0xff)));
                otapHeld.computeIfAbsent(node, k -> new java.util.HashMap<>()).merge(chunk, 1L << index, (a, b) -> a | b);
                break;
            }
            case 0x51: { // REQUEST chunk(2) count(1)
                long mask = otapHeld.getOrDefault(node, java.util.Map.of()).getOrDefault(u16(c, 1), 0L);
                say("otap node=" + node + " chunk=" + u16(c, 1) + " holds=" + Long.toHexString(mask));
                sendSerAerial(0, node, src, 200, 0, new byte[] { 0x52, c[1], c[2], (byte) (mask >> 24),
                        (byte) (mask >> 16), (byte) (mask >> 8), (byte) mask });
                break;
            }
            case 0x53: { // DONE chunks(2): check, log size and CRC-32 of what this node received
                java.util.TreeMap<Integer, byte[]> image = otapImages.remove(node);
                java.util.Map<Integer, Long> held = otapHeld.remove(node);
                int chunks = u16(c, 1);
                boolean ok = true;
                for (int i = 0; i < chunks; i++)
                    ok &= held != null && held.containsKey(i);
                int size = image == null ? 0 : image.lastKey() + image.lastEntry().getValue().length;
                byte[] all = new byte[size];
                if (image != null)
                    for (java.util.Map.Entry<Integer, byte[]> e : image.entrySet())
                        System.arraycopy(e.getValue(), 0, all, e.getKey(), e.getValue().length);
                CRC32 crc = new CRC32();
                crc.update(all);
                say("otap node=" + node + " done chunks=" + chunks + " image=" + size + " crc32="
                        + Long.toHexString(crc.getValue()) + " ok=" + ok);
                sendSerAerial(0, node, src, 200, 0, new byte[] { 0x54, (byte) (ok ? 1 : 0) });
                break;
            }
            case 0x67: // Tradav association request: type, base(2), lock(2)
                sendSerAerial(0, node, src, 200, 0, new byte[] { 0x68, 1 });
                break;
        }
    }

    /** kind(1) src(2) dest(2) lqi(1) tries(1) opts(1) len(1) content */
    void sendSerAerial(int kind, int src, int dest, int lqi, int tries, byte[] content) throws IOException {
        byte[] p = new byte[9 + content.length];
        p[0] = (byte) kind;
        p[1] = (byte) (src >> 8);
        p[2] = (byte) src;
        p[3] = (byte) (dest >> 8);
        p[4] = (byte) dest;
        p[5] = (byte) lqi;
        p[6] = (byte) tries;
        p[8] = (byte) content.length;
        System.arraycopy(content, 0, p, 9, content.length);
        sendPacket(SERAERIAL, p);
    }

    /** otap drop <n> | otap silent <id> */
    synchronized void otapCommand(String[] w) {
        if (w[1].equals("drop"))
            otapDrop = number(w[2]);
        else
            silentNodes.add(number(w[2]));
        say("otap " + w[1] + " " + w[2]);
    }

    // ---------------------------------------------------------------- the Jennic bootloader

    /**
     * One request: length, type, data, checksum (length counts type, data and checksum; the
     * checksum is the XOR of the bytes before it). Addresses 4 and lengths 2 bytes, little-endian.
     */
    void bootloaderRequest() throws IOException {
        int length = in.read();
        if (length < 0)
            throw new IOException("end of pty");
        byte[] f = new byte[length + 1];
        f[0] = (byte) length;
        for (int i = 1; i <= length; i++) {
            int b = in.read();
            if (b < 0)
                throw new IOException("end of pty");
            f[i] = (byte) b;
        }
        if (length < 2) {
            say("bootloader error frame length " + length);
            return;
        }
        byte x = 0;
        for (int i = 0; i < length; i++)
            x ^= f[i];
        if (x != f[length]) {
            say("bootloader error checksum of request type 0x" + Integer.toHexString(f[1] & 0xff));
            return;
        }
        int type = f[1] & 0xff;
        byte[] d = Arrays.copyOfRange(f, 2, length);
        switch (type) {
            case 0x07: // flash erase
                say("bootloader flash erase");
                if (statusRegister != 0) {
                    answer(type, 0xff);
                    break;
                }
                Arrays.fill(flash, (byte) 0xff);
                programmedEnd = 0;
                answer(type, 0);
                break;
            case 0x09: { // program
                int a = le(d, 0, 4);
                int n = d.length - 4;
                if (statusRegister != 0 || n > 128 || a < 0 || a + n > FLASH_SIZE) {
                    say("bootloader program refused at 0x" + Integer.toHexString(a));
                    answer(type, 0xff);
                    break;
                }
                for (int i = 0; i < n; i++)
                    flash[a + i] &= d[4 + i]; // NOR flash: programming clears bits only
                programmedEnd = Math.max(programmedEnd, a + n);
                answer(type, 0);
                break;
            }
            case 0x0B: { // flash read
                int a = le(d, 0, 4), n = le(d, 4, 2);
                if (n > 128 || a < 0 || a + n > FLASH_SIZE) {
                    answer(type, 0xff);
                    break;
                }
                answer(type, 0, Arrays.copyOfRange(flash, a, a + n));
                break;
            }
            case 0x0D: { // sector erase
                int s = d[0] & 0xff;
                say("bootloader sector erase " + s);
                if (statusRegister != 0 || s > 3) {
                    answer(type, 0xff);
                    break;
                }
                Arrays.fill(flash, s * SECTOR_SIZE, (s + 1) * SECTOR_SIZE, (byte) 0xff);
                answer(type, 0);
                break;
            }
            case 0x0F: // write status register
                statusRegister = d[0] & 0xff;
                say("bootloader write status register 0x" + Integer.toHexString(statusRegister));
                answer(type, 0);
                break;
            case 0x1F: { // RAM read: the chip id word at 0x10000000, in memory (big-endian) order
                int a = le(d, 0, 4), n = le(d, 4, 2);
                byte[] ram = new byte[n];
                byte[] id = { 0x10, 0x40, 0x46, (byte) 0x86 };
                for (int i = 0; i < n; i++)
                    if (a + i - 0x10000000 >= 0 && a + i - 0x10000000 < 4)
                        ram[i] = id[a + i - 0x10000000];
                say("bootloader ram read 0x" + Integer.toHexString(a) + " " + n);
                answer(type, 0, ram);
                break;
            }
            case 0x21: { // run
                int a = le(d, 0, 4);
                answer(type, 0);
                CRC32 crc = new CRC32();
                crc.update(flash, 0, programmedEnd);
                String line = "run 0x" + Integer.toHexString(a) + " image=" + programmedEnd + " crc32="
                        + Long.toHexString(crc.getValue());
                say("bootloader " + line);
                bootloader = false;
                try {
                    Thread.sleep(200); // give the host time to leave the bootloader
                } catch (InterruptedException e) {
                }
                log(2, line);
                break;
            }
            case 0x25: // read flash id: ST M25P10-A
                say("bootloader read flash id");
                answer(type, 0, new byte[] { 0x20, 0x10 });
                break;
            case 0x2C: // select flash type
                say("bootloader select flash type " + (d[0] & 0xff));
                answer(type, d[0] == 0 ? 0 : 0xff);
                break;
            default:
                say("bootloader error unknown request 0x" + Integer.toHexString(type));
                answer(type, 0xff);
        }
    }

    void answer(int requestType, int status, byte[]... data) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        int n = data.length > 0 ? data[0].length : 0;
        f.write(n + 3);
        f.write(requestType + 1);
        f.write(status);
        if (n > 0)
            f.write(data[0], 0, n);
        byte[] b = f.toByteArray();
        byte x = 0;
        for (byte c : b)
            x ^= c;
        f.write(x);
        writePort(f.toByteArray());
    }

    static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }
}
