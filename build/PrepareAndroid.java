/*
 * Prepares an Android project's build output before compilation. It reads two lists of AAR paths
 * and unpacks each AAR into target/aar. It copies the AAR's jar classes into target/classes for
 * runtime AARs or target/test-classes for test-only ones. It then runs aapt over the app's res
 * folder plus each runtime AAR res folder that holds a file, and finally writes the properties
 * Robolectric reads. Stamp files let a repeat run skip AARs already unpacked. Both list files must
 * exist, and aapt must be found on the PATH.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by Maven (exec-maven-plugin) in generate-sources:
 * unpacks the AARs that maven-dependency-plugin listed, puts their classes on the class path
 * (target/classes, or target/test-classes for test-only AARs), runs aapt to make R.java and the
 * resource apk, and writes the test_config.properties that Robolectric reads.
 *
 * Arguments: the project folder, the framework-res.apk that aapt compiles against.
 */
public class PrepareAndroid {

    /** Packages whose code reads its own R class. */
    private static final String[] EXTRA_PACKAGES = {
            "androidx.appcompat", "androidx.appcompat.resources", "androidx.browser",
            "androidx.coordinatorlayout", "androidx.core", "androidx.fragment", "androidx.preference",
            "androidx.recyclerview", "androidx.swiperefreshlayout", "com.google.android.gms.ads",
            "com.google.android.gms.ads.impl", "com.google.android.gms.common",
            "com.talmerio.android_util", "com.talmerio.darkmode", "com.talmerio.filemanager"};

    public static void main(String[] args) throws Exception {
        // The base is made absolute so every path handed to aapt and written into the properties
        // is absolute, whatever folder the build runs from.
        Path base = Path.of(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");

        // An AAR named on both lists is treated as runtime only, so the test loop below skips it.
        List<String> runtime = readList(target.resolve("aars-runtime.txt"));
        List<String> test = readList(target.resolve("aars-test.txt"));

        List<String> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res").toString());
        for (String aar : runtime) {
            // Only res folders holding at least one regular file become -S arguments for aapt.
            Path dir = unpack(Path.of(aar), target.resolve("aar"), classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                resDirs.add(res.toString());
            }
        }
        for (String aar : test) {
            // An AAR on both lists already had its classes copied into target/classes above, so it
            // is not copied into test-classes as well.
            if (!runtime.contains(aar)) {
                unpack(Path.of(aar), target.resolve("aar"), testClasses);
            }
        }

        // aapt never deletes stale R.java files
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);

        // -f overwrites an existing resources.ap_, and -m makes package folders under the -J root.
        // --auto-add-overlay lets later -S folders add resources the earlier ones lack. The app's
        // own res folder is passed first, so its resources win over same-named ones from AARs.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes,
                "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.add("--extra-packages");
        // aapt writes an R class with the same ids into each listed package; the list is joined
        // with ':'.
        cmd.add(String.join(":", EXTRA_PACKAGES));
        // inheritIO sends aapt's output to the build console, and a non-zero exit stops the build
        // with an exception.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Written under test-classes so Robolectric finds it on the test class path; the custom
        // package tells it which R class to use.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.talmerio.rmdownload\n");
    }

    /**
     * Splits the file on the platform path separator, trims each entry, drops blanks and removes
     * duplicates while keeping first-seen order. For example, "a.aar:b.aar:a.aar" on Unix gives
     * [a.aar, b.aar], and an empty file gives an empty list.
     */
    private static List<String> readList(Path file) throws IOException {
        Set<String> list = new LinkedHashSet<>();
        for (String path : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!path.isBlank()) {
                list.add(path.trim());
            }
        }
        return new ArrayList<>(list);
    }

    /** Unzips an AAR into its own folder and its jars' classes into classesDir. */
    private static Path unpack(Path aar, Path aarRoot, Path classesDir) throws IOException {
        // Only a trailing ".aar" is cut, so "core-1.0.aar" becomes folder "core-1.0". Two AARs
        // with the same file name share one folder and one stamp.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = aarRoot.resolve(name);
        Path stamp = dir.resolve(".unpacked");
        Path classesStamp = classesDir.resolve(".aar-" + name);
        // Both stamps are needed: the first shows the AAR folder is complete, the second that its
        // classes reached this classes folder. Both are written last, so an interrupted run redoes
        // the work.
        if (Files.exists(stamp) && Files.exists(classesStamp)) {
            return dir;
        }
        // Removes files left by an earlier unpack of an AAR with the same name.
        deleteTree(dir);
        // A null prefix skips nothing, so every entry of the AAR is extracted.
        unzip(aar, dir, null);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> stream = Files.list(libs)) {
                stream.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // META-INF entries are left out so jars do not drop their manifests or signature files
            // into the shared classes folder. A later jar overwrites same-named classes of an
            // earlier one.
            unzip(jar, classesDir, "META-INF/");
        }
        // Makes sure classesDir exists for its stamp even when the AAR had no jars.
        Files.createDirectories(classesDir);
        Files.writeString(stamp, "");
        Files.writeString(classesStamp, "");
        return dir;
    }

    private static void unzip(Path zip, Path into, String skipPrefix) throws IOException {
        Path root = into.toAbsolutePath().normalize();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (skipPrefix != null && entry.getName().startsWith(skipPrefix)) {
                    continue;
                }
                // Normalizing and then checking the prefix rejects names that climb out of the
                // folder, such as "../x", with an IOException before anything is written for them.
                Path out = root.resolve(entry.getName()).normalize();
                if (!out.startsWith(root)) {
                    throw new IOException("Entry outside of target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created here because a zip need not list a directory
                    // entry before the files inside it.
                    Files.createDirectories(out.getParent());
                    try (InputStream in = file.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> stream = Files.walk(dir)) {
            // True as soon as a regular file is found at any depth; a tree of empty folders gives
            // false.
            return stream.anyMatch(Files::isRegularFile);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(dir)) {
            // A path sorts after its parent, so reverse order deletes files and subfolders before
            // the folders holding them.
            for (Path path : (Iterable<Path>) stream.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
