/*
 * Build helper that Maven runs with the JDK alone (exec-maven-plugin: java build/AndroidBuild.java MODE).
 * Maven puts no AAR on a class path and cannot compile Android resources or Kotlin Android Extensions,
 * so this does those steps:
 *   resources - unpacks the AARs that maven-dependency-plugin copied to target/aar, puts the classes of
 *               each (classes.jar and libs/*.jar) into target/classes (androidx.test's into
 *               target/test-classes), then runs Debian's aapt to make R for the app and every library
 *               package, and the resource apk that Robolectric loads.
 *   kotlin    - compiles the Kotlin screens with kotlin-compiler-embeddable and the Kotlin Android
 *               Extensions plugin (for kotlinx.android.synthetic), into target/classes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Every path below resolves against the process's working directory, so the script must run
     * from the project directory that holds src and target.
     */
    static Path base = Paths.get("").toAbsolutePath();
    static Path target = base.resolve("target");

    /**
     * An argument is required, and any value other than "resources" runs the Kotlin step; the
     * resources step must run first because the Kotlin step compiles the generated R sources and
     * reads the unpacked AAR classes in target/classes.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("resources")) resources();
        else kotlin();
    }

    static void resources() throws Exception {
        Path unpacked = target.resolve("aar-unpacked");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            // The AARs are sorted so they unpack in a stable name order; because later copies
            // replace earlier files, a class found in two AARs ends up from the later name, and
            // the -S resource order follows this order too.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For example, "androidx.test.runner.aar" unpacks to
            // aar-unpacked/androidx.test.runner, and its classes go to target/test-classes.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            // A null suffix extracts every entry, so res, R.txt and AndroidManifest.xml are on
            // disk for the checks below.
            unzip(aar, dir, null);
            Path classes = target.resolve(name.startsWith("androidx.test") ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // Only .class entries are copied, which keeps the jars' META-INF and other files out
            // of the class output.
            for (Path jar : jars) unzip(jar, classes, ".class");
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res.toString());
            Path rTxt = dir.resolve("R.txt");
            // Only a library with a non-empty R.txt gets its package into --extra-packages, so
            // aapt writes an R class just for libraries that declare resources. Its manifest must
            // then exist, or readAllBytes throws.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                // The first package="..." attribute is taken; a manifest without one adds nothing,
                // and a package seen before is not listed twice.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // Here -m writes R.java under gen. aapt gives priority to the first -S directory that has
        // a resource, so the app's own res, listed first, overrides the libraries, while
        // --auto-add-overlay lets the libraries add resources the app lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", gen.toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // The packages are joined with colons, e.g. "a.b:c.d", and the app is linked against the
        // system framework-res.apk.
        cmd.addAll(Arrays.asList("--extra-packages", String.join(":", packages),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("resources.ap_").toString()));
        run(cmd);
    }

    static void kotlin() throws Exception {
        Path kotlinc = target.resolve("kotlinc");
        String compilerPath;
        String pluginJar;
        try (Stream<Path> s = Files.list(kotlinc)) {
            List<Path> jars = s.collect(Collectors.toList());
            compilerPath = jars.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));
            // All jars in target/kotlinc form the compiler's class path, and the extensions plugin
            // is picked by file name; findFirst().get() throws if no jar matches.
            pluginJar = jars.stream().map(Path::toString).filter(p -> p.contains("kotlin-android-extensions-")).findFirst().get();
        }
        // The file is read as one path string and trimmed so a trailing newline does not spoil its
        // last entry; target/classes is appended so Kotlin sees the unpacked AAR classes.
        String classPath = new String(Files.readAllBytes(target.resolve("classpath.txt")), "UTF-8").trim()
                + File.pathSeparator + target.resolve("classes");
        Path out = target.resolve("kotlin-classes");
        // The compiler runs in a separate JVM found on PATH. The plugin's package option names the
        // R class used for synthetic view properties, and the variant option points it at the
        // layouts in src/main/res. The generated R sources are compiled here as well.
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", compilerPath,
                "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
                "-no-stdlib", "-no-reflect", "-jvm-target", "1.8", "-Xskip-metadata-version-check", "-nowarn",
                // the SDK's android.jar has no android.annotation nullability; android-all has
                "-Xnullability-annotations=@android.annotation:ignore",
                "-Xplugin=" + pluginJar,
                "-P", "plugin:org.jetbrains.kotlin.android:package=kr.valdavia.todoc",
                "-P", "plugin:org.jetbrains.kotlin.android:variant=main;" + base.resolve("src/main/res"),
                "-classpath", classPath, "-d", out.toString(),
                base.resolve("src/main/java").toString(), base.resolve("stubs").toString(),
                target.resolve("generated-sources/r").toString()));
        run(cmd);
        // The output goes to its own directory and is then copied over target/classes, keeping
        // package subdirectories through relativize and replacing same-named files.
        try (Stream<Path> s = Files.walk(out)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path dest = target.resolve("classes").resolve(out.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzip(Path zip, Path dir, String suffix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file's parent directories are created
                // on demand.
                if (e.isDirectory() || (suffix != null && !e.getName().endsWith(suffix))) continue;
                Path dest = dir.resolve(e.getName()).normalize();
                Files.createDirectories(dest.getParent());
                // Files.copy reads only the current entry, since ZipInputStream stops at the
                // entry's end.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // With inheritIO the tool's output appears in the Maven log; a non-zero exit fails the
        // build with the first two words, e.g. "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
    }
}
