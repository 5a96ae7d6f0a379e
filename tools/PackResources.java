/*
 * Build step: packages the manifest and res/ with Debian's aapt (v1) and gives the resources the
 * ids that src/main/java/.../R.java holds.
 *
 * aapt v1 always keeps type 0x01 for attr, while R.java numbers drawable 0x01, id 0x02, and so
 * on. res/values/public.xml therefore pins every resource one type higher; this step drops the
 * empty attr type from resources.arsc and lowers the type of every 0x7fTTEEEE reference by one,
 * in resources.arsc and in every compiled XML file (the manifest too).
 *
 * Usage: java tools/PackResources.java MANIFEST RES_DIR FRAMEWORK_APK OUT_AP_
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PackResources {

    private static final int RES_TABLE = 0x0002;
    private static final int RES_XML = 0x0003;
    private static final int RES_XML_START_ELEMENT = 0x0102;
    private static final int RES_XML_CDATA = 0x0104;
    private static final int RES_XML_RESOURCE_MAP = 0x0180;
    private static final int RES_TABLE_PACKAGE = 0x0200;
    private static final int RES_TABLE_TYPE = 0x0201;
    private static final int RES_TABLE_TYPE_SPEC = 0x0202;
    private static final int ATTR_TYPE = 1;

    public static void main(String[] args) throws Exception {
        File out = new File(args[3]);
        File raw = new File(args[3] + ".raw");
        // aapt exits 0 even when it cannot write its output, so the folder is made first and the
        // file checked afterwards.
        out.getAbsoluteFile().getParentFile().mkdirs();
        raw.delete();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", args[0], "-S", args[1],
                "-I", args[2], "-F", raw.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0 || !raw.isFile()) {
            throw new IllegalStateException("aapt package failed (packages aapt and android-framework-res)");
        }
        try (ZipFile in = new ZipFile(raw);
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("resources.arsc")) {
                    data = fixTable(data);
                } else if (entry.getName().endsWith(".xml")) {
                    fixXml(data);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data);
                zip.closeEntry();
            }
        }
        raw.delete();
    }

    /** 0x7fTTEEEE with TT above attr's becomes 0x7f(TT-1)EEEE; other values stay. */
    private static int lower(int ref) {
        if ((ref >>> 24) != 0x7f) return ref;
        int type = (ref >> 16) & 0xff;
        if (type == ATTR_TYPE) throw new IllegalStateException("the app declares attributes");
        return type > ATTR_TYPE ? ref - 0x10000 : ref;
    }

    /** Lowers a Res_value at offset v when its data is a reference or an attribute. */
    private static void fixValue(ByteBuffer b, int v) {
        int dataType = b.get(v + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(v + 4, lower(b.getInt(v + 4)));
        }
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Patches the references of a compiled XML file in place. */
    static void fixXml(byte[] data) {
        ByteBuffer b = le(data);
        if (b.getShort(0) != RES_XML) return;
        for (int p = b.getShort(2); p < data.length; p += b.getInt(p + 4)) {
            int type = b.getShort(p) & 0xffff;
            if (type == RES_XML_RESOURCE_MAP) {
                for (int i = p + 8; i < p + b.getInt(p + 4); i += 4) b.putInt(i, lower(b.getInt(i)));
            } else if (type == RES_XML_START_ELEMENT) {
                int ext = p + (b.getShort(p + 2) & 0xffff);
                int start = b.getShort(ext + 8) & 0xffff;
                int size = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) fixValue(b, ext + start + i * size + 12);
            } else if (type == RES_XML_CDATA) {
                fixValue(b, p + (b.getShort(p + 2) & 0xffff) + 4);
            }
        }
    }

    /** Rebuilds resources.arsc without the empty attr type, every type one lower. */
    static byte[] fixTable(byte[] data) {
        ByteBuffer b = le(data);
        if (b.getShort(0) != RES_TABLE) throw new IllegalStateException("not a resource table");
        int headerSize = b.getShort(2) & 0xffff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, headerSize);
        for (int p = headerSize; p < data.length; p += b.getInt(p + 4)) {
            int size = b.getInt(p + 4);
            if ((b.getShort(p) & 0xffff) == RES_TABLE_PACKAGE) {
                out.writeBytes(fixPackage(b, p));
            } else {
                out.write(data, p, size);
            }
        }
        byte[] table = out.toByteArray();
        le(table).putInt(4, table.length);
        return table;
    }

    private static byte[] fixPackage(ByteBuffer b, int p) {
        int headerSize = b.getShort(p + 2) & 0xffff;
        int end = p + b.getInt(p + 4);
        int typeStrings = p + b.getInt(p + 268);
        int keyStrings = p + b.getInt(p + 276);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b.array(), p, headerSize);
        out.write(b.array(), p + headerSize, typeStrings - p - headerSize);
        out.writeBytes(dropFirstString(b, typeStrings));
        int newKeyStrings = out.size();
        for (int c = keyStrings; c < end; c += b.getInt(c + 4)) {
            int type = b.getShort(c) & 0xffff;
            int size = b.getInt(c + 4);
            byte[] chunk = new byte[size];
            System.arraycopy(b.array(), c, chunk, 0, size);
            if (type == RES_TABLE_TYPE_SPEC || type == RES_TABLE_TYPE) {
                int id = chunk[8] & 0xff;
                if (id == ATTR_TYPE) {
                    if (type == RES_TABLE_TYPE_SPEC && b.getInt(c + 12) != 0) {
                        throw new IllegalStateException("the app declares attributes");
                    }
                    continue;
                }
                chunk[8] = (byte) (id - 1);
                if (type == RES_TABLE_TYPE) fixEntries(le(chunk));
            }
            out.writeBytes(chunk);
        }
        byte[] pkg = out.toByteArray();
        ByteBuffer n = le(pkg);
        n.putInt(4, pkg.length);
        n.putInt(272, Math.max(0, n.getInt(272) - 1)); // lastPublicType
        n.putInt(276, newKeyStrings);
        return pkg;
    }

    /** The type string pool without its first string, "attr"; the string data stays as it is. */
    private static byte[] dropFirstString(ByteBuffer b, int s) {
        int headerSize = b.getShort(s + 2) & 0xffff;
        int size = b.getInt(s + 4);
        int count = b.getInt(s + 8);
        int stringsStart = b.getInt(s + 20);
        ByteBuffer n = ByteBuffer.allocate(size - 4).order(ByteOrder.LITTLE_ENDIAN);
        n.put(b.array(), s, headerSize);
        n.put(b.array(), s + headerSize + 4, size - headerSize - 4);
        n.putInt(4, size - 4);
        n.putInt(8, count - 1);
        n.putInt(20, stringsStart - 4);
        if (n.getInt(24) != 0) n.putInt(24, n.getInt(24) - 4); // stylesStart
        return n.array();
    }

    /** Lowers the references in the entries of one type chunk. */
    private static void fixEntries(ByteBuffer t) {
        int headerSize = t.getShort(2) & 0xffff;
        int count = t.getInt(12);
        int entriesStart = t.getInt(16);
        for (int i = 0; i < count; i++) {
            int offset = t.getInt(headerSize + i * 4);
            if (offset == -1) continue;
            int e = entriesStart + offset;
            int entrySize = t.getShort(e) & 0xffff;
            if ((t.getShort(e + 2) & 0x0001) == 0) {
                fixValue(t, e + entrySize);
                continue;
            }
            // A bag: its parent, then name and value of each item.
            t.putInt(e + 8, lower(t.getInt(e + 8)));
            int items = t.getInt(e + 12);
            for (int k = 0, m = e + entrySize; k < items; k++, m += 12) {
                t.putInt(m, lower(t.getInt(m)));
                fixValue(t, m + 4);
            }
        }
    }
}
