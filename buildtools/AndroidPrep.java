// Build helper, run by exec-maven-plugin in generate-sources as `java AndroidPrep.java <basedir> <target>`:
// puts the AARs' classes on the class path, runs Debian's aapt over the app and library res (R classes,
// resources.ap_) and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The static paths below are set once at the start of main; frameworkAttrs resolves its cache
 * inside adir, so it works only after main has assigned it. main runs five numbered steps in
 * order, and each step reads what the previous one wrote.
 */
public class AndroidPrep {
    /**
     * The system property android.framework overrides this path. The same apk is the -I include
     * for aapt package and the file that frameworkAttrs dumps attribute names from.
     */
    static final String FRAMEWORK = System.getProperty("android.framework", "/usr/share/android-framework-res/framework-res.apk");
    /**
     * Framework attributes missing from the framework apk are re-declared under this prefix inside
     * declare-styleable blocks. writeR swaps _android_ for _fwcompat_ to find their ids in the
     * app's R.txt.
     */
    static final String FW_PREFIX = "fwcompat_";
    /**
     * adir is target/android. It holds the unpacked AARs, the sanitized res copies, the attribute
     * cache, R.txt, resources.ap_ and the missing-symbol list.
     */
    static Path base, target, adir;

    /**
     * pkg is null when the AAR has no AndroidManifest.xml or no package attribute. main is true
     * when the AAR is listed in aars-main.txt.
     */
    record Lib(String name, Path dir, String pkg, boolean main) {}

    public static void main(String[] args) throws Exception {
        long t0 = System.currentTimeMillis();
        base = Path.of(args[0]).toAbsolutePath();
        target = Path.of(args[1]).toAbsolutePath();
        adir = target.resolve("android");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // appPkg may be null if the manifest has no package attribute. It is used to skip
        // libraries sharing the app's package and as android_custom_package in the test config.
        String appPkg = attr(Files.readString(manifest), "package");

        // Both lists are empty when their file is missing or blank.
        List<Path> mainAars = readList(adir.resolve("aars-main.txt"));
        List<Path> allAars = readList(adir.resolve("aars-all.txt"));
        // Membership goes by Path equality, so an AAR counts as main only if its path text in
        // aars-main.txt matches the one in aars-all.txt.
        Set<Path> mainSet = new HashSet<>(mainAars);

        // 1. unpack AARs, copy classes
        List<Lib> libs = new ArrayList<>();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        for (Path aar : allAars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = adir.resolve("aar").resolve(name);
            // The stamp combines path, size and modification time; a change in any of them forces
            // a fresh unpack.
            String stamp = aar + " " + Files.size(aar) + " " + Files.getLastModifiedTime(aar).toMillis();
            Path stampFile = dir.resolve(".stamp");
            // The stamp is written only after a full unzip, so an interrupted unpack leaves no
            // stamp and is redone next run. deleteTree first drops files left over from an older
            // AAR.
            if (!Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)) {
                deleteTree(dir);
                unzip(Files.newInputStream(aar), dir);
                Files.writeString(stampFile, stamp);
            }
            boolean main = mainSet.contains(aar);
            // Main AARs feed target/classes and all others feed target/test-classes.
            Path out = main ? classes : testClasses;
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
            for (Path jar : jars) {
                try (InputStream in = Files.newInputStream(jar)) { unzipClasses(in, out); }
            }
            String pkg = Files.exists(dir.resolve("AndroidManifest.xml")) ? attr(Files.readString(dir.resolve("AndroidManifest.xml")), "package") : null;
            libs.add(new Lib(name, dir, pkg, main));
        }

        // 2. sanitize library resources
        Set<String> fwAttrs = frameworkAttrs();
        Set<String> unknownFw = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        Path resOut = adir.resolve("res");
        // The whole res copy is rebuilt each run, so resources of an AAR no longer listed do not
        // linger.
        deleteTree(resOut);
        for (Lib lib : libs) {
            Path res = lib.dir.resolve("res");
            if (!Files.isDirectory(res)) continue;
            List<Path> files;
            // Sorting keeps the copy order stable from run to run.
            try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).sorted().toList(); }
            // A library whose res holds no files gets no -S directory.
            if (files.isEmpty()) continue;
            Path dst = resOut.resolve(lib.name);
            for (Path f : files) {
                // The copy keeps the layout under res, e.g. res/values/values.xml lands at
                // android/res/<name>/values/values.xml.
                Path d = dst.resolve(res.relativize(f).toString());
                Files.createDirectories(d.getParent());
                if (f.toString().endsWith(".xml")) {
                    String x = Files.readString(f, StandardCharsets.UTF_8);
                    // The values flag is true for any folder starting with "values", such as
                    // values-v21. Every other XML file, such as layouts or drawables, only has
                    // unknown android: attributes stripped.
                    Files.writeString(d, sanitize(x, f.getParent().getFileName().toString().startsWith("values"), fwAttrs, unknownFw), StandardCharsets.UTF_8);
                } else {
                    // Non-XML files such as PNGs are copied unchanged.
                    Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            resDirs.add(dst);
        }

        // 3. aapt
        Path gen = target.resolve("generated-sources/r");
        // gen is cleared so R.java files of packages no longer present disappear.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m puts R.java under package folders in -J, and --auto-add-overlay lets later -S dirs
        // add resources the earlier ones lack. --output-text-symbols writes adir/R.txt, which step
        // 4 reads, and -F writes resources.ap_.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(),
                "--output-text-symbols", adir.toString(), "-F", adir.resolve("resources.ap_").toString()));
        Path appRes = base.resolve("src/main/res");
        // App res is passed before the library dirs; aapt resolves a duplicate resource by the
        // order of its -S dirs.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // run throws on a nonzero exit code, so a failed aapt stops the build before any library R
        // class is written.
        run(cmd);

        // 4. library R classes from R.txt, ids from the app-wide R.txt
        Map<String, String[]> app = parseRTxt(adir.resolve("R.txt"));
        Map<String, Map<String, String[]>> byPkg = new TreeMap<>();
        for (Lib lib : libs) {
            Path rtxt = lib.dir.resolve("R.txt");
            // Libraries without a package or without R.txt are skipped, and so are those sharing
            // the app's package, whose R class aapt -m already generated.
            if (lib.pkg == null || lib.pkg.equals(appPkg) || !Files.exists(rtxt)) continue;
            Map<String, String[]> syms = parseRTxt(rtxt);
            if (syms.isEmpty()) continue;
            // AARs that share a package merge into one R class; a duplicate key keeps the later
            // library's entry.
            byPkg.computeIfAbsent(lib.pkg, k -> new TreeMap<>()).putAll(syms);
        }
        Set<String> missing = new TreeSet<>();
        for (var e : byPkg.entrySet()) writeR(gen, e.getKey(), e.getValue(), app, missing);
        // The file is written even when the set is empty, so each run replaces the previous list.
        Files.write(adir.resolve("missing-library-resources.txt"), missing);

        // 5. Robolectric config
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + adir.resolve("resources.ap_") + "\n"
                + (Files.isDirectory(assets) ? "android_merged_assets=" + assets + "\n" : "")
                + "android_custom_package=" + appPkg + "\n");

        // unknownFw holds the framework attributes the sanitizing step rewrote or dropped.
        System.out.printf("[android-prep] %d AARs, %d res dirs, %d library R classes, framework attrs newer than aapt's API 29: %s, unresolved library symbols: %d (%s), %d ms%n",
                allAars.size(), resDirs.size(), byPkg.size(), unknownFw, missing.size(), adir.resolve("missing-library-resources.txt"), System.currentTimeMillis() - t0);
    }

    // ---------------------------------------------------------------- resources
    static Set<String> frameworkAttrs() throws Exception {
        // The cache is reused whenever the file exists, whatever FRAMEWORK currently points to.
        Path cache = adir.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            // Merging stderr means error lines also pass through the pattern; they simply do not
            // match.
            Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
            Set<String> s = new TreeSet<>();
            Pattern pat = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                // All output is read before waitFor, so a full pipe cannot stall the child
                // process.
                for (String l; (l = r.readLine()) != null; ) { Matcher m = pat.matcher(l); if (m.find()) s.add(m.group(1)); }
            }
            // A nonzero exit or zero attribute names throws before the cache is written, so a bad
            // dump is never cached.
            if (p.waitFor() != 0 || s.isEmpty()) throw new IllegalStateException("aapt dump resources " + FRAMEWORK + " failed");
            Files.createDirectories(adir);
            Files.write(cache, s);
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    /**
     * Rewrites <id name="x"/> into the equivalent <item name="x" type="id"/> form.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches only a self-closed <attr name="android:foo"/> reference, not one that declares its
     * own format or children.
     */
    static final Pattern STYLEABLE_FW_ATTR = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");
    /**
     * Matches a single <item name="android:foo">…</item> whose body contains no tag.
     */
    static final Pattern ITEM_FW_ATTR = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>");
    /**
     * The leading whitespace is part of the match, so a removed attribute leaves no double space.
     */
    static final Pattern XML_FW_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");

    /**
     * Known framework names keep their matched text. Each unknown one is recorded in unknown and
     * then handled by kind. A styleable reference becomes a local attribute: <attr
     * name="android:fooBar"/> turns into <attr name="fwcompat_fooBar" format="reference|…"/>,
     * recording "android:fooBar". A style item is deleted, and an attribute in a non-values file
     * is deleted.
     */
    static String sanitize(String x, boolean values, Set<String> fw, Set<String> unknown) {
        if (values) {
            x = ID_TAG.matcher(x).replaceAll("<item name=\"$1\" type=\"id\"/>");
            x = replace(STYLEABLE_FW_ATTR, x, m -> fw.contains(m.group(1)) ? m.group() : mark(unknown, m.group(1),
                    "<attr name=\"" + FW_PREFIX + m.group(1) + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"));
            x = replace(ITEM_FW_ATTR, x, m -> fw.contains(m.group(1)) ? m.group() : mark(unknown, m.group(1), ""));
        } else {
            x = replace(XML_FW_ATTR, x, m -> fw.contains(m.group(1)) ? m.group() : mark(unknown, m.group(1), ""));
        }
        return x;
    }

    /**
     * Returns repl so it can be used as the value of the replacement lambda.
     */
    static String mark(Set<String> unknown, String name, String repl) { unknown.add("android:" + name); return repl; }

    static String replace(Pattern p, String s, java.util.function.Function<Matcher, String> f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------------------------------------------------------------- R classes
    /** key "type/name" -> {javaType, value} ; value is "0x.." or "{ 0x.., .. }" or an index. */
    static Map<String, String[]> parseRTxt(Path p) throws IOException {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (String l : Files.readAllLines(p)) {
            l = l.trim();
            if (l.isEmpty()) continue;
            // A limit of 4 keeps an array value like "{ 0x…, 0x… }" whole in t[3]. Lines with
            // fewer than four tokens are ignored, and a repeated type/name keeps its first
            // position but takes the last value.
            String[] t = l.split(" ", 4);
            if (t.length < 4) continue;
            m.put(t[1] + "/" + t[2], new String[]{t[0], t[3]});
        }
        return m;
    }

    /**
     * Each library symbol takes its value from the app R.txt. A styleable index such as
     * styleable/Foo_android_bar also tries styleable/Foo_fwcompat_bar. A symbol still unresolved
     * is recorded as pkg.R.type.name and gets 0 or an empty int[] of its R.txt type, so library
     * code still compiles.
     */
    static void writeR(Path gen, String pkg, Map<String, String[]> syms, Map<String, String[]> app, Set<String> missing) throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        for (var e : syms.entrySet()) {
            String key = e.getKey();
            String[] v = app.get(key);
            if (v == null && key.contains("_android_")) v = app.get(key.replace("_android_", "_" + FW_PREFIX));
            if (v == null) {
                missing.add(pkg + ".R." + key.replace('/', '.'));
                v = e.getValue()[0].equals("int[]") ? new String[]{"int[]", "{ }"} : new String[]{"int", "0"};
            }
            String type = key.substring(0, key.indexOf('/')), name = key.substring(key.indexOf('/') + 1);
            // Nested classes come out sorted by type through byType, and fields follow syms'
            // order, which is sorted by key in main's TreeMap.
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add("    public static final " + v[0] + " " + name + " = " + v[1] + ";");
        }
        StringBuilder sb = new StringBuilder("/* generated by buildtools/AndroidPrep.java from the AAR's R.txt */\npackage " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
        for (var e : byType.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n");
            for (String l : e.getValue()) sb.append(l).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        // A package such as com.example.lib maps to com/example/lib/R.java under gen.
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    // ---------------------------------------------------------------- misc
    static List<Path> readList(Path p) throws IOException {
        String s = Files.exists(p) ? Files.readString(p).trim() : "";
        if (s.isEmpty()) return List.of();
        // Entries are split on the platform path separator, trimmed, and blank ones dropped.
        return Arrays.stream(s.split(File.pathSeparator)).map(String::trim).filter(x -> !x.isEmpty()).map(Path::of).toList();
    }

    static String attr(String xml, String name) {
        // The required leading whitespace stops a match inside a longer attribute name such as
        // xpackage. The first match in the text wins, and null means none.
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Normalizing and then checking the prefix rejects entries like ../x that would
                // land outside dir.
                if (!out.startsWith(dir)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parents are created for every file because archives need not contain directory
                // entries.
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(InputStream in, Path dir) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                // Module descriptors, the jar manifest and signature files are skipped, since
                // copies from several jars into one tree would collide or sign contents that no
                // longer match. Everything else, including non-class resources, is copied.
                if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                        || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                Path out = dir.resolve(n).normalize();
                if (!out.startsWith(dir)) throw new IOException("bad zip entry " + n);
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse path order puts children before their parent, so each directory is empty when it
        // is deleted.
        try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x); }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read fully before waitFor so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(out);
            // The message names only the first two words, e.g. "aapt package"; the full output
            // already went to stderr.
            throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd.subList(0, 2)));
        }
        if (!out.isBlank()) System.out.println(out.strip());
    }
}
