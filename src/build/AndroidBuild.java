// Build step run by exec-maven-plugin before compiling: unpacks the AARs that maven-dependency-plugin
// copied, compiles the app's and the libraries' resources with Debian's aapt into the apk that
// Robolectric reads, writes each library's R class with aapt's ids and checks the app's R.java.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Framework resources passed to aapt with -I, so android: references resolve against them
     * without being packaged into the output apk.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project root; every input and output path below is resolved from it, and
        // target holds all generated files.
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path work = target.resolve("aar"), classes = target.resolve("classes");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Files.createDirectories(classes);
        // The app's own res directory is the first -S, and aapt lets the first matching directory
        // win, so app resources override library ones; --auto-add-overlay also adds resources that
        // exist only in a library directory.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        // Keyed by the library's manifest package; the TreeMap writes R classes in package order,
        // and two AARs with the same package leave only the later one's R.txt.
        Map<String, Path> libraryRs = new TreeMap<>();
        List<Path> aars;
        // Sorting fixes the order of the extra -S directories and of jar unpacking, so repeated
        // builds behave the same.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) { aars = s.sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            // Each AAR gets a fresh directory named after its file without .aar; deleting first
            // keeps files from an earlier unpack out.
            Path dir = work.resolve(aar.getFileName().toString().replace(".aar", ""));
            delete(dir);
            unzip(aar, dir);
            try (Stream<Path> s = Files.walk(dir)) {
                // classes.jar and every file directly inside a libs directory are unpacked into
                // target/classes; entries replace existing files, so a class found in several jars
                // ends up as the copy from the last one unpacked.
                for (Path jar : s.filter(p -> p.getFileName().toString().equals("classes.jar") || p.getParent().getFileName().toString().equals("libs")).collect(Collectors.toList())) unzip(jar, classes);
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                // Resources are rewritten in place before aapt sees them, then added as one more
                // -S after the app's.
                filterResources(res);
                cmd.add("-S");
                cmd.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // A missing or empty R.txt gives the library no R class.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                // The package comes from the first package="..." attribute found by regex in the
                // AAR's manifest; if none is found, no R class is written for it.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) libraryRs.put(m.group(1), rTxt);
            }
        }
        Path symbols = target.resolve("aapt-symbols"), scratch = target.resolve("aapt-r"), assets = target.resolve("assets");
        for (Path p : List.of(symbols, scratch, assets)) Files.createDirectories(p);
        // -J sends aapt's generated R.java to a scratch directory that nothing else reads; ids
        // come from the text symbols file instead, and -F names the resource apk the test config
        // points at.
        cmd.addAll(List.of("-A", assets.toString(), "-J", scratch.toString(), "--output-text-symbols", symbols.toString(),
            "-F", target.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's own messages in the build log; any nonzero exit stops the build
        // before anything uses a partial apk.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        // Each symbol line is keyword, type, name, value; only plain int lines are kept, keyed
        // type/name, so "int string app_name 0x7f0a0001" becomes string/app_name mapped to
        // 0x7f0a0001.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f[0].equals("int")) ids.put(f[1] + "/" + f[2], f[3]);
        }
        Path rOut = target.resolve("generated-sources/r");
        // Cleared first so R classes of libraries no longer present do not stay in the generated
        // sources.
        delete(rOut);
        for (Map.Entry<String, Path> e : libraryRs.entrySet()) writeLibraryR(e.getKey(), e.getValue(), ids, rOut);
        // Throws if any id in the checked-in app R.java disagrees with aapt's, which fails the
        // build.
        checkAppR(base.resolve("src/main/java/com/veltevia/app/R.java"), ids);

        // Written last, once the apk, manifest and assets it names all exist; the package is fixed
        // to the app's own.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_merged_manifest=" + manifest + "\n"
            + "android_merged_assets=" + assets + "\n"
            + "android_custom_package=com.veltevia.app\n");
    }

    /** The mechanical edits that let aapt1 read the AARs' resources. */
    static void filterResources(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        // Matches an API-level qualifier at the end of a directory name, such as values-v31.
        Pattern newer = Pattern.compile("-v(\\d+)$");
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path dir : dirs) {
            Matcher v = newer.matcher(dir.getFileName().toString());
            // Directories for API level 30 and up are deleted outright, so values-v31 goes while
            // values-v21 stays.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) { delete(dir); continue; }
            // Macros are gathered from every kept directory before any rewriting, so the second
            // pass can expand a macro used in another directory than the one defining it.
            for (Path f : xmlFiles(dir)) {
                Matcher m = macro.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
        for (Path dir : dirs) {
            // Skips the directories the first pass deleted.
            if (!Files.exists(dir)) continue;
            boolean values = dir.getFileName().toString().startsWith("values");
            for (Path f : xmlFiles(dir)) {
                String s = Files.readString(f), t = s;
                // Expands macro references in attribute values and as element text; with <macro
                // name="m">@dimen/x</macro>, value="@macro/m" becomes value="@dimen/x".
                for (Map.Entry<String, String> m : macros.entrySet()) t = t.replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"").replace(">@macro/" + m.getKey() + "<", ">" + m.getValue() + "<");
                if (values) {
                    // The macro definitions themselves are removed once expanded.
                    t = macro.matcher(t).replaceAll("");
                    // Drops format from redeclared android: attrs, whether format comes before or
                    // after name.
                    t = t.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:").replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                    // Turns <id name=...> elements, open or self-closing, into the equivalent
                    // <item type="id"> form.
                    t = t.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
                    // A dimen whose value ends in % becomes a fraction item, so <dimen
                    // name="w">50%</dimen> turns into a fraction item w with value 50%.
                    t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    // Removes self-closing android:lStar attr entries.
                    t = t.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                } else {
                    // Outside values directories every @id/ reference becomes @+id/, so the
                    // reference also creates the id when no values file declares it.
                    t = t.replace("\"@id/", "\"@+id/");
                }
                // Only changed files are rewritten.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }

    /** A library's R with the app's ids; styleable arrays are rebuilt and sorted by id. */
    static void writeLibraryR(String pkg, Path rTxt, Map<String, String> ids, Path out) throws IOException {
        // One body per resource type; the TreeMap orders the nested classes by type name.
        Map<String, StringBuilder> types = new TreeMap<>();
        List<String> lines = Files.readAllLines(rTxt);
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).split(" ", 4);
            if (f.length < 4) continue;
            StringBuilder b = types.computeIfAbsent(f[1], k -> new StringBuilder());
            if (f[0].equals("int[]")) {
                // The library's own array values, stripped of braces and spaces, indexed by the
                // position numbers on its child lines.
                String[] lib = f[3].replaceAll("[{} ]", "").split(",");
                List<String[]> children = new ArrayList<>();
                // Consumes the int styleable lines that follow the array and start with its name
                // plus _, advancing i past them.
                while (i + 1 < lines.size() && lines.get(i + 1).startsWith("int styleable " + f[2] + "_")) {
                    String[] c = lines.get(++i).split(" ", 4);
                    String attr = c[2].substring(f[2].length() + 1);
                    // android_ children keep the id from the library's array at their index; every
                    // other child takes aapt's id for attr/<name>, and a child aapt did not build
                    // is dropped.
                    String id = attr.startsWith("android_") ? lib[Integer.parseInt(c[3])] : ids.get("attr/" + attr);
                    if (id != null) children.add(new String[] {c[2], id});
                }
                // Example: Foo = {0x7f010005, 0x0101014f} with Foo_bar 0 and Foo_android_text 1,
                // and aapt's attr/bar 0x7f030002; sorting gives Foo = {0x0101014f, 0x7f030002},
                // Foo_android_text = 0, Foo_bar = 1.
                children.sort(Comparator.comparingLong(c -> Long.decode(c[1])));
                b.append("    public static int[] ").append(f[2]).append(" = { ")
                    .append(children.stream().map(c -> c[1]).collect(Collectors.joining(", "))).append(" };\n");
                // Index constants are renumbered to the sorted positions, not copied from the
                // library's R.txt.
                for (int k = 0; k < children.size(); k++) b.append("    public static int ").append(children.get(k)[0]).append(" = ").append(k).append(";\n");
            } else if (!f[1].equals("styleable")) {
                // Other symbols take aapt's id, or 0 when aapt has none for that type and name; a
                // styleable line not consumed by an array is dropped.
                b.append("    public static int ").append(f[2]).append(" = ").append(ids.getOrDefault(f[1] + "/" + f[2], "0")).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        // Written under the package's directory, so package a.b goes to a/b/R.java.
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }

    /** Every resource that aapt built must keep the id that the first commit's R.java gives it. */
    static void checkAppR(Path rJava, Map<String, String> ids) throws IOException {
        String type = null;
        List<String> drift = new ArrayList<>();
        // One regex walks the file in order: a class header sets the current type, and each later
        // hex int field is checked against it; int[] fields do not match.
        Matcher m = Pattern.compile("class (\\w+) \\{|public static int (\\w+) = (0x[0-9a-f]+);").matcher(Files.readString(rJava));
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            String built = ids.get(type + "/" + m.group(2));
            // Fields aapt did not build are ignored; values are compared as numbers, and a
            // mismatch is recorded as type/name plus aapt's id, such as string/app_name 0x7f0a0002
            // when R.java says 0x7f0a0001.
            if (built != null && !Long.decode(built).equals(Long.decode(m.group(3)))) drift.add(type + "/" + m.group(2) + " " + built);
        }
        // All mismatches are reported together in one exception.
        if (!drift.isEmpty()) throw new IllegalStateException("R.java ids differ from aapt's: " + drift);
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        // Lists only the directory's direct children, not subdirectories.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path p = into.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target directory are skipped, as are
                // directory entries, whose folders come from createDirectories instead.
                if (!p.startsWith(into) || e.isDirectory()) continue;
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order puts each path after everything beneath it, so files are deleted before
        // their directories.
        try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
    }
}
