import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Build step: packs the readable resource text under src/main/data into the files the game reads.
 *
 * Each folder of the data root becomes a folder on the class path. In it:
 * - "s.txt" holds two numbers, the main resource id and the loading scene id; the packer writes
 *   "s" as the resource count (highest id + 1), those two ids, then the folder's string table.
 * - "ID.txt" (ID a decimal resource id) becomes file "ID": its tokens in order, each number as a
 *   packed int (ResourceLoader.readPackedInt).
 * - "NAME.img" holds "width height colour" and becomes the flat placeholder picture "NAME" (for an
 *   id) or "NAME.png".
 *
 * Tokens: decimal or 0x hex numbers; "text" (a string of the folder's table, written as its
 * index); [ ... ] writes the number of its items, then the items; ( ... ) groups tokens into one
 * item; "def NAME value" names a number for the rest of the file (defs.txt in the data root is
 * read before every file); # starts a comment.
 */
public class Pack {
    static Map<String, Integer> globalNames = new HashMap<>();

    public static void main(String[] args) throws IOException {
        File root = new File(args[0]);
        File out = new File(args[1]);
        File defs = new File(root, "defs.txt");
        if (defs.exists()) {
            new Reader(read(defs), globalNames, new ArrayList<>(), defs.getPath()).items(null);
        }
        for (File dir : root.listFiles()) {
            if (dir.isDirectory()) {
                packFolder(dir, new File(out, dir.getName()));
            }
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void packFolder(File dir, File out) throws IOException {
        out.mkdirs();
        List<String> strings = new ArrayList<>();
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files, (a, b) -> key(a.getName()).compareTo(key(b.getName())));
        int count = 0;
        for (File f : files) {
            String name = f.getName();
            String base = name.substring(0, name.lastIndexOf('.'));
            if (base.matches("\\d+")) {
                count = Math.max(count, Integer.parseInt(base) + 1);
            }
            if (name.endsWith(".img")) {
                String[] v = read(f).replaceAll("#[^\n]*", "").trim().split("\\s+");
                int w = Integer.parseInt(v[0]);
                int h = Integer.parseInt(v[1]);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                int colour = (int) Long.decode(v[2]).longValue();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        image.setRGB(x, y, colour);
                    }
                }
                ImageIO.write(image, "png", new File(out, base.matches("\\d+") ? base : base + ".png"));
            } else if (name.endsWith(".txt") && !name.equals("s.txt")) {
                write(new File(out, base), packText(f, strings));
            }
        }
        File header = new File(dir, "s.txt");
        if (header.exists()) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            putInt(s, count);
            s.write(packText(header, strings));
            putInt(s, strings.size());
            for (String text : strings) {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                putInt(s, bytes.length);
                s.write(bytes);
            }
            write(new File(out, "s"), s.toByteArray());
        }
    }

    static String key(String name) {
        String base = name.substring(0, name.lastIndexOf('.'));
        return base.matches("\\d+") ? String.format("%010d", Integer.parseInt(base)) : name;
    }

    static byte[] packText(File f, List<String> strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Reader reader = new Reader(read(f), new HashMap<>(globalNames), strings, f.getPath());
        for (Integer value : reader.items(null)) {
            putInt(bytes, value);
        }
        return bytes.toByteArray();
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** The inverse of ResourceLoader.readPackedInt: leading one bits give the extra byte count. */
    static void putInt(ByteArrayOutputStream out, int value) {
        int size = 1;
        while (value < -(1L << (7 * size - 1)) || value >= (1L << (7 * size - 1))) {
            size++;
        }
        long bits = value & ((1L << (7 * size)) - 1);
        int prefix = (0xFF00 >> (size - 1)) & 0xFF;
        out.write(prefix | (int) (bits >> (8 * (size - 1))));
        for (int i = size - 2; i >= 0; i--) {
            out.write((int) (bits >> (8 * i)) & 0xFF);
        }
    }

    static class Reader {
        final List<String> tokens = new ArrayList<>();
        final Map<String, Integer> names;
        final List<String> strings;
        final String file;
        int pos;

        Reader(String text, Map<String, Integer> names, List<String> strings, String file) {
            this.names = names;
            this.strings = strings;
            this.file = file;
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("#[^\n]*|\"((?:[^\"\\\\]|\\\\.)*)\"|[\\[\\]()]|[^\\s\\[\\]()\"#]+").matcher(text);
            while (m.find()) {
                if (!m.group().startsWith("#")) {
                    tokens.add(m.group());
                }
            }
        }

        /** Reads items up to the closing token (null: the end); returns the values, counting items in counts[0]. */
        List<Integer> items(String close) {
            return items(close, new int[1]);
        }

        List<Integer> items(String close, int[] counts) {
            List<Integer> values = new ArrayList<>();
            while (pos < tokens.size()) {
                String t = tokens.get(pos++);
                if (t.equals(close)) {
                    return values;
                } else if (t.equals("def")) {
                    String name = tokens.get(pos++);
                    names.put(name, number(tokens.get(pos++)));
                    continue;
                } else if (t.equals("[")) {
                    int[] inner = new int[1];
                    List<Integer> list = items("]", inner);
                    values.add(inner[0]);
                    values.addAll(list);
                } else if (t.equals("(")) {
                    values.addAll(items(")"));
                } else if (t.startsWith("\"")) {
                    String s = t.substring(1, t.length() - 1).replace("\\n", "\n").replaceAll("\\\\(.)", "$1");
                    int index = strings.indexOf(s);
                    if (index < 0) {
                        index = strings.size();
                        strings.add(s);
                    }
                    values.add(index);
                } else {
                    values.add(number(t));
                }
                counts[0]++;
            }
            if (close != null) {
                throw new IllegalArgumentException(file + ": missing " + close);
            }
            return values;
        }

        int number(String t) {
            if (names.containsKey(t)) {
                return names.get(t);
            }
            try {
                return (int) Long.decode(t).longValue();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(file + ": unknown token " + t);
            }
        }
    }
}
