/*
 * Runs as a standalone build program: main unpacks the main AARs and then the test AARs, runs aapt
 * over the app's res followed by each main library's res, and parses the R.txt that aapt writes
 * into one symbol map. That map feeds both the library R classes and the check of the committed R.
 * Each unpacked AAR gets a .done marker, so later runs skip its unzip and rewrite. An aapt failure
 * or an id mismatch throws and stops the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The build's resources step, run by Maven before the compilers (java build/Resources.java BASEDIR FRAMEWORK_RES).
 * Unpacks the AARs that Maven copied to target/aars, rewrites their res into what Debian's aapt can read, packages the
 * app's res with theirs, writes each library package's R class with aapt's ids, checks the committed
 * com.beltenia.R against them, and writes Robolectric's test_config.properties.
 */
public class Resources {
    public static void main(String[] args) throws Exception {
        // args[1] goes to aapt as -I. The base path is made absolute, so the paths written into
        // the test config are absolute too.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Set<String> mainAars = unpackAll(target.resolve("aars/main"), target.resolve("aar"), classes, null);
        // Passing mainAars as skip leaves out any library the main scope already unpacked.
        unpackAll(target.resolve("aars/test"), target.resolve("aar"), testClasses, mainAars);

        Path gen = target.resolve("aapt-gen");
        Files.createDirectories(gen);
        // --auto-add-overlay lets the library -S dirs that follow the app's own add resources the
        // app does not define, and -m puts the generated R.java under package directories in gen.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        List<Path> libs = new ArrayList<>();
        // mainAars is a sorted set, so the library -S order is alphabetical by AAR name and the
        // same on every run.
        for (String name : mainAars) {
            Path lib = target.resolve("aar").resolve(name);
            libs.add(lib);
            if (Files.isDirectory(lib.resolve("res"))) {
                cmd.add("-S");
                cmd.add(lib.resolve("res").toString());
            }
        }
        // readSymbols parses the R.txt this writes into gen, and the test config points at the -F
        // output.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = readSymbols(gen.resolve("R.txt"));
        writeLibraryRs(libs, ids, target.resolve("generated-sources/r"));
        checkCommittedR(base.resolve("src/main/java/com/beltenia/R.java"), ids);

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.beltenia\n");
    }

    /** Unpacks each AAR once, and its jars' classes into classesDir; skips those in skip. */
    static Set<String> unpackAll(Path aars, Path into, Path classesDir, Set<String> skip) throws IOException {
        Set<String> names = new java.util.TreeSet<>();
        if (!Files.isDirectory(aars)) return names;
        try (Stream<Path> files = Files.list(aars)) {
            for (Path aar : files.sorted().collect(Collectors.toList())) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                if (skip != null && skip.contains(name)) continue;
                // The name is recorded before the .done check, so AARs unpacked by an earlier run
                // still reach aapt.
                names.add(name);
                Path dir = into.resolve(name);
                // .done is made only after every step succeeds, so a failed run redoes that AAR
                // and overwrites what it left behind.
                if (Files.exists(dir.resolve(".done"))) continue;
                unzip(Files.newInputStream(aar), dir);
                Files.createDirectories(classesDir);
                // Every jar in the AAR is merged into one classes directory, and a class found in
                // two jars keeps the last copy.
                try (Stream<Path> jars = Files.walk(dir)) {
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                        unzipClasses(jar, classesDir);
                    }
                }
                if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
        }
        return names;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                // Files.copy stops at the end of the current entry. Directory entries need no
                // handling, since parents are created here.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path classesDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Jar resources and anything under META-INF, including versioned classes, are left
                // out.
                if (e.isDirectory() || !e.getName().endsWith(".class") || e.getName().startsWith("META-INF/")) continue;
                Path out = classesDir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * DOTALL plus the reluctant .*? makes each match exactly one declare-styleable block.
     */
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable.*?</declare-styleable>", Pattern.DOTALL);
    /**
     * Only one group takes part in a match, and Java inserts nothing for the other, so <attr $1$2
     * drops the format: <attr format="dimension" name="android:minHeight" becomes <attr
     * name="android:minHeight".
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile(
            "<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")|<attr (name=\"android:[^\"]+\") format=\"[^\"]*\"");
    /**
     * Matches only values ending in %, such as 50%, which are turned into fraction-format dimen
     * items.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen( name=\"[^\"]+\")>([^<]*%)</dimen>");

    /** aapt2-only syntax that aapt 10 refuses, rewritten with the same meaning. */
    static void rewriteRes(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                String out;
                // Folders such as values or values-night get the declaration rewrites, while other
                // XML gets only the id-reference rewrite.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    // <id name="a"/> becomes <item type="id" name="a"/>.
                    out = text.replaceAll("<id( [^>]*?)/>", "<item type=\"id\"$1/>")
                            .replaceAll("<id( [^>]*?)>([^<]*)</id>", "<item type=\"id\"$1>$2</item>");
                    // The android attr rewrite applies only inside declare-styleable blocks.
                    Matcher m = STYLEABLE.matcher(out);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) {
                        // quoteReplacement keeps any $ or \ in the block from being read as a
                        // group reference.
                        m.appendReplacement(sb, Matcher.quoteReplacement(ANDROID_ATTR_FORMAT.matcher(m.group()).replaceAll("<attr $1$2")));
                    }
                    m.appendTail(sb);
                    out = PERCENT_DIMEN.matcher(sb.toString()).replaceAll("<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
                } else {
                    // "@id/x becomes "@+id/x, so the reference alone declares the id.
                    // "@android:id/ does not match.
                    out = text.replace("\"@id/", "\"@+id/");
                }
                if (!out.equals(text)) Files.writeString(f, out, StandardCharsets.UTF_8);
            }
        }
    }

    /** "type name" to the rest of an R.txt line ("int 0x7f..." or "int[] { ... }"). */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // The limit of 4 keeps arrays whole: "int[] styleable Foo { 0x7f010000 }" gives key
            // "styleable Foo" and value "int[] { 0x7f010000 }". Shorter lines are skipped, and a
            // repeated key keeps the last value.
            String[] p = line.split(" ", 4);
            if (p.length == 4) map.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return map;
    }

    static void writeLibraryRs(List<Path> libs, Map<String, String> ids, Path out) throws IOException {
        // Libraries with the same manifest package share one symbol set and one R class.
        Map<String, Set<String>> byPackage = new HashMap<>();
        for (Path lib : libs) {
            Path rTxt = lib.resolve("R.txt");
            // A library with no R.txt, no manifest, or no package attribute gets no R class.
            if (!Files.exists(rTxt) || !Files.exists(lib.resolve("AndroidManifest.xml"))) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            Set<String> symbols = byPackage.computeIfAbsent(m.group(1), k -> new HashSet<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) symbols.add(p[1] + " " + p[2]);
            }
        }
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new java.util.TreeMap<>();
            // Sorting symbols and types makes the output identical on every run. Symbols missing
            // from aapt's R.txt are dropped.
            for (String symbol : new java.util.TreeSet<>(e.getValue())) {
                String value = ids.get(symbol);
                if (value == null) continue;
                String[] tn = symbol.split(" ");
                String[] kv = value.split(" ", 2);
                // "{0x7f010000, 0x7f010001 }" is rewrapped as "{ 0x7f010000, 0x7f010001 }".
                String v = kv[0].equals("int[]") ? "{ " + kv[1].replaceAll("[{}]", "").trim() + " }" : kv[1];
                // Each field is emitted as a constant holding the app's merged id, e.g. public
                // static final int app_name = 0x7f0b0001; inside class string.
                types.computeIfAbsent(tn[0], k -> new StringBuilder())
                        .append("    public static final ").append(kv[0]).append(' ').append(tn[1])
                        .append(" = ").append(v).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n")
                    .append(body).append("  }\n"));
            src.append("}\n");
            Path file = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.toString());
        }
    }

    /** The committed R.java is the one compiled: each of its ids must be the one aapt gave. */
    static void checkCommittedR(Path committed, Map<String, String> ids) throws IOException {
        // type follows the latest class line, so each field is looked up as type plus name.
        String type = null;
        List<String> drift = new ArrayList<>();
        Pattern cls = Pattern.compile("class (\\w+) \\{");
        // Only non-final int fields with decimal values are checked.
        Pattern field = Pattern.compile("public static int (\\w+) = (-?\\d+);");
        for (String line : Files.readAllLines(committed)) {
            Matcher c = cls.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = field.matcher(line);
            if (f.find()) {
                String value = ids.get(type + " " + f.group(1));
                // An absent symbol reads as -1. Long.decode takes aapt's hex, so 0x7f0b0001
                // matches 2131427329.
                long actual = value == null ? -1 : Long.decode(value.split(" ")[1]);
                if (actual != Long.parseLong(f.group(2))) drift.add(type + "." + f.group(1) + " " + value);
            }
        }
        // Thrown only after the whole file is read, listing every mismatch with aapt's value or
        // null.
        if (!drift.isEmpty()) throw new IllegalStateException("R.java ids drifted from aapt's: " + drift);
    }
}
