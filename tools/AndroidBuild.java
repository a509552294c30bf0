// Build step for Maven, which does not know Android libraries (AARs) or resources. Run by exec-maven-plugin as
// `java tools/AndroidBuild.java <basedir>` after dependency:copy-dependencies has put the AARs in
// target/aars/<scope>. It unpacks each AAR's classes into target/classes (test scope: target/test-classes),
// makes the R classes and the resource package with Debian's aapt, compiles R, and writes the file through which
// Robolectric finds the manifest and the resources.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Passed to aapt as -I, so references to android: resources and attributes resolve against
     * this package.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Made absolute so the paths handed to aapt, javac and the properties file do not depend
        // on the working directory.
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath();
        Path target = base.resolve("target"), aars = target.resolve("aars"), resDirs = target.resolve("aar-res");
        // resArgs collects "-S dir" pairs for aapt; packages collects distinct manifest packages
        // that need their own R class.
        List<String> resArgs = new ArrayList<>(), packages = new ArrayList<>();
        // Scopes are visited in this fixed order and AARs sorted by file name, so the aapt
        // argument order is repeatable between builds.
        for (String scope : List.of("compile", "runtime", "provided", "test")) {
            Path dir = aars.resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("test") ? "test-classes" : "classes");
            List<Path> files;
            try (Stream<Path> s = Files.list(dir)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
            for (Path aar : files) {
                // For example, foo-1.0.aar gives resource directory target/aar-res/foo-1.0/res.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path res = resDirs.resolve(name);
                // rTxt stays empty and manifest stays null when the AAR has no such entry, which
                // turns off package registration below.
                String manifest = null, rTxt = "";
                boolean hasRes = false;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // Jars from every AAR of a scope unpack into the same directory, and an
                        // entry with the same path replaces an earlier one.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (n.equals("AndroidManifest.xml")) {
                            manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        } else if (n.equals("R.txt")) {
                            rTxt = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        } else if (n.startsWith("res/")) {
                            Path out = res.resolve(n);
                            Files.createDirectories(out.getParent());
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            // Only values XML is rewritten; layouts, drawables and other resources
                            // are copied byte for byte.
                            if (n.startsWith("res/values") && n.endsWith(".xml")) bytes = fixValues(new String(bytes, "UTF-8")).getBytes("UTF-8");
                            Files.write(out, bytes);
                            hasRes = true;
                        }
                    }
                }
                // An AAR contributes an -S directory only if it held at least one file under res/.
                if (hasRes) resArgs.addAll(List.of("-S", res.resolve("res").toString()));
                // The package is added only when R.txt has content and the manifest has a package
                // attribute; a package already listed is not added twice.
                if (!rTxt.isBlank() && manifest != null) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                }
            }
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m creates package directories under gen for the R sources, -F writes the resource
        // package, and --auto-add-overlay lets later -S directories add resources missing from
        // earlier ones.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(), "-I", FRAMEWORK));
        if (Files.isDirectory(base.resolve("src/main/res"))) aapt.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        aapt.addAll(resArgs);
        // Packages are joined with colons, so a.b and c.d become "a.b:c.d".
        if (!packages.isEmpty()) aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // Stopping on a nonzero exit keeps R sources from an earlier run from being compiled
        // below.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // R classes go into main classes, not test-classes, so they sit with the unpacked
        // compile-scope AAR classes.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        try (Stream<Path> s = Files.walk(gen)) { s.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString())); }
        // Null streams make the compiler use the standard input, output and error streams.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R failed");

        // Written under test-classes so the file is on the test classpath at this resource path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=cysara.pirateradio\n");
    }

    /** Debian's aapt reads neither the short id tag nor attributes newer than its framework. */
    static String fixValues(String xml) {
        // For example, <id name="x"/> becomes <item name="x" type="id"/>; an lStar attr is removed
        // only when self-closing with no other attributes.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void unjar(InputStream in, Path into) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Jar manifests are skipped so that different jars unpacking into one directory do not
            // overwrite one another's manifest.
            if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
            Path out = into.resolve(e.getName()).normalize();
            Files.createDirectories(out.getParent());
            // Files.copy reads only up to the end of the current entry, so the loop continues with
            // the next entry.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
