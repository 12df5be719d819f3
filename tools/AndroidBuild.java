/*
 * Build helper for an Android app built by plain Maven (no Gradle, no Android SDK).
 * Run with the JDK's single-file source launcher (no compile step needed):
 *
 *   java tools/AndroidBuild.java unpack-aars --list target/aars.txt --out target/aar --classes target/classes
 *       Explodes the AARs named in a class-path style list (written by dependency:build-classpath):
 *       classes.jar and libs/*.jar go into --classes (so the module's jar carries them), while res/,
 *       assets/, AndroidManifest.xml and R.txt go to --out/<artifactId>-<version>/ for aapt.
 *       Skips everything when the list and the AAR files are unchanged.
 *
 *   java tools/AndroidBuild.java resources --manifest src/main/AndroidManifest.xml --res src/main/res
 *       --assets src/main/assets --lib-dirs ../android-libs/target/aar,../android-test-libs/target/aar
 *       --framework /usr/share/android-framework-res/framework-res.apk --aapt aapt
 *       --work target/android --gen target/generated-sources/aapt --min-sdk 24 --target-sdk 34
 *       Merges the library manifests into the app manifest (application children, uses-permission),
 *       rewrites library resources that use framework attributes newer than the framework apk
 *       (e.g. android:lStar from API 31 when linking against API 29), then runs
 *         aapt package -f -m --auto-add-overlay -M merged.xml -I framework.apk -S app/res -S lib/res...
 *             -A assets -J gen --extra-packages lib.pkg:... -F resources.ap_ --output-text-symbols work
 *       so R.java is generated for the app and for every library package that has resources, all with
 *       the ids of the one resource table in resources.ap_ (which Robolectric loads).
 *       Skips everything when no input changed.
 */

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static final String AUTO_NS = "http://schemas.android.com/apk/res-auto";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) throw new IllegalArgumentException("usage: unpack-aars|resources ...");
        Map<String, String> o = options(Arrays.copyOfRange(args, 1, args.length));
        switch (args[0]) {
            case "unpack-aars": unpackAars(o); break;
            case "resources": resources(o); break;
            default: throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    static Map<String, String> options(String[] a) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < a.length; i++) {
            if (!a[i].startsWith("--")) throw new IllegalArgumentException("bad option " + a[i]);
            m.put(a[i].substring(2), i + 1 < a.length ? a[++i] : "");
        }
        return m;
    }

    static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        if (v == null) throw new IllegalArgumentException("missing --" + k);
        return v;
    }

    // ------------------------------------------------------------------------------------------ unpack-aars
    static void unpackAars(Map<String, String> o) throws Exception {
        Path list = Paths.get(req(o, "list"));
        Path out = Paths.get(req(o, "out"));
        Path classes = Paths.get(req(o, "classes"));
        List<Path> aars = new ArrayList<>();
        for (String s : Files.readString(list).trim().split(File.pathSeparator))
            if (s.endsWith(".aar")) aars.add(Paths.get(s));
        Collections.sort(aars);
        StringBuilder fp = new StringBuilder("v2\n");
        for (Path p : aars) fp.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
        Path stamp = out.resolve(".stamp");
        if (Files.exists(stamp) && Files.readString(stamp).equals(fp.toString()) && Files.isDirectory(classes)) {
            System.out.println("[android] " + aars.size() + " AARs already unpacked");
            return;
        }
        deleteTree(out);
        deleteTree(classes);
        Files.createDirectories(out);
        Files.createDirectories(classes);
        Set<String> names = new HashSet<>();
        Map<String, String> owner = new HashMap<>();   // class-path entry -> AAR that supplied it
        List<String> clashes = new ArrayList<>();
        int nClasses = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            if (!names.add(name)) name = name + "-" + Integer.toHexString(aar.toString().hashCode());
            Path dir = out.resolve(name);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(".source"), aar.toString());
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = z.getInputStream(e)) { nClasses += explodeJar(in, classes, name, owner, clashes); }
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml")
                            || n.equals("R.txt") || n.equals("public.txt")) {
                        Path t = safeResolve(dir, n);
                        Files.createDirectories(t.getParent());
                        try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
        }
        for (String c : clashes) System.out.println("[android] WARNING: " + c);
        Files.writeString(stamp, fp.toString());
        System.out.println("[android] unpacked " + aars.size() + " AARs (" + nClasses + " class-path entries) into " + classes);
    }

    static int explodeJar(InputStream raw, Path dest, String from, Map<String, String> owner, List<String> clashes) throws IOException {
        int n = 0;
        ZipInputStream zin = new ZipInputStream(raw);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            String prev = owner.put(name, from);
            if (prev != null && !prev.equals(from)) clashes.add(name + " is in both " + prev + " and " + from + " (the latter wins)");
            Path t = safeResolve(dest, name);
            Files.createDirectories(t.getParent());
            Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
            n++;
        }
        return n;
    }

    static Path safeResolve(Path dir, String entry) throws IOException {
        Path t = dir.resolve(entry).normalize();
        if (!t.startsWith(dir.normalize())) throw new IOException("bad zip entry " + entry);
        return t;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException { Files.delete(d); return FileVisitResult.CONTINUE; }
        });
    }

    // ------------------------------------------------------------------------------------------ resources
    static final class Lib {
        String name, pkg; Path dir, res, assets; Document manifest; boolean test;
    }

    static void resources(Map<String, String> o) throws Exception {
        String aapt = o.getOrDefault("aapt", "aapt");
        Path framework = Paths.get(req(o, "framework"));
        Path manifest = Paths.get(req(o, "manifest"));
        Path res = Paths.get(o.getOrDefault("res", "src/main/res"));
        Path assets = Paths.get(o.getOrDefault("assets", "src/main/assets"));
        Path work = Paths.get(req(o, "work"));
        Path gen = Paths.get(req(o, "gen"));
        String minSdk = o.getOrDefault("min-sdk", "24"), targetSdk = o.getOrDefault("target-sdk", "34");
        List<Path> libDirs = new ArrayList<>();
        for (String s : o.getOrDefault("lib-dirs", "").split(",")) if (!s.isBlank()) libDirs.add(Paths.get(s.trim()));
        List<Path> testLibDirs = new ArrayList<>();
        for (String s : o.getOrDefault("test-lib-dirs", "").split(",")) if (!s.isBlank()) testLibDirs.add(Paths.get(s.trim()));
        Path testGen = o.containsKey("test-gen") ? Paths.get(o.get("test-gen")) : null;
        List<Path> allLibDirs = new ArrayList<>(libDirs);
        allLibDirs.addAll(testLibDirs);

        if (!Files.isRegularFile(framework))
            throw new FileNotFoundException(framework + " missing: apt-get install aapt android-framework-res");

        // ---- up-to-date check
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(String.join("\u0000", Arrays.asList(String.valueOf(o), "v4")).getBytes(StandardCharsets.UTF_8));
        digestTree(md, manifest); digestTree(md, res); digestTree(md, assets); digestTree(md, framework);
        for (Path d : allLibDirs) digestTree(md, d.resolve(".stamp"));
        String fingerprint = HexFormat.of().formatHex(md.digest());
        Path stamp = work.resolve(".stamp");
        Path apk = work.resolve("resources.ap_");
        if (Files.exists(stamp) && Files.readString(stamp).equals(fingerprint) && Files.exists(apk) && Files.isDirectory(gen)
                && (testGen == null || Files.isDirectory(testGen))) {
            System.out.println("[android] resources up to date: " + apk);
            return;
        }
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);
        Files.createDirectories(gen);
        if (testGen != null) { deleteTree(testGen); Files.createDirectories(testGen); }

        // ---- libraries
        List<Lib> libs = new ArrayList<>();
        for (Path d : allLibDirs) {
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> s = Files.list(d)) {
                for (Path l : s.sorted().collect(Collectors.toList())) {
                    Path m = l.resolve("AndroidManifest.xml");
                    if (!Files.isRegularFile(m)) continue;
                    Lib lib = new Lib();
                    lib.name = l.getFileName().toString();
                    lib.dir = l;
                    lib.manifest = parse(m);
                    lib.pkg = lib.manifest.getDocumentElement().getAttribute("package");
                    lib.res = hasFiles(l.resolve("res")) ? l.resolve("res") : null;
                    lib.assets = hasFiles(l.resolve("assets")) ? l.resolve("assets") : null;
                    lib.test = testLibDirs.contains(d);
                    libs.add(lib);
                }
            }
        }

        // ---- framework resources known to the -I apk (public ones only)
        Set<String> fwAttrs = new HashSet<>();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\S+): flags=0x([0-9a-f]+)");
        for (String line : run(List.of(aapt, "dump", "resources", framework.toString()), null, true).split("\n")) {
            Matcher mm = spec.matcher(line);
            if (mm.find() && (Long.parseLong(mm.group(3), 16) & 0x40000000L) != 0) {
                if (mm.group(1).equals("attr")) fwAttrs.add(mm.group(2));
            }
        }

        // ---- attrs defined by the libraries themselves (targets for android:X -> app:X)
        Set<String> libAttrs = new HashSet<>();
        Pattern attrDef = Pattern.compile("<attr\\s+[^>]*name=\"([A-Za-z_][\\w.]*)\"[^>]*format=|<attr\\s+format=\"[^\"]*\"\\s+name=\"([A-Za-z_][\\w.]*)\"");
        for (Lib lib : libs) {
            if (lib.res == null) continue;
            for (Path f : listFiles(lib.res)) {
                if (!f.getParent().getFileName().toString().startsWith("values") || !f.toString().endsWith(".xml")) continue;
                Matcher mm = attrDef.matcher(Files.readString(f));
                while (mm.find()) libAttrs.add(mm.group(1) != null ? mm.group(1) : mm.group(2));
            }
        }

        // ---- rewrite library res that use framework attrs the -I apk lacks
        Map<String, Set<String>> styleableAliases = new TreeMap<>(); // "Styleable_android_x" -> alias target field
        Set<String> report = new TreeSet<>();
        for (Lib lib : libs) {
            if (lib.res == null) continue;
            boolean needs = false;
            Pattern use = Pattern.compile("android:(\\w+)");
            Pattern aapt2Only = Pattern.compile("<(id|macro|overlayable|staging-public-group|staging-public-group-final)[\\s>/]");
            for (Path f : listFiles(lib.res)) {
                if (!f.toString().endsWith(".xml")) continue;
                if (f.getParent().getFileName().toString().startsWith("values") && aapt2Only.matcher(Files.readString(f)).find()) { needs = true; break; }
                String text = Files.readString(f);
                Matcher mm = use.matcher(text);
                while (mm.find()) if (!fwAttrs.contains(mm.group(1)) && looksLikeAttrUse(text, mm.start())) { needs = true; break; }
                if (needs) break;
            }
            if (!needs) continue;
            Path copy = work.resolve("res-rewritten").resolve(lib.name);
            for (Path f : listFiles(lib.res)) {
                Path t = copy.resolve(lib.res.relativize(f).toString());
                Files.createDirectories(t.getParent());
                if (f.toString().endsWith(".xml")) {
                    Document d = parse(f);
                    if (rewrite(d, d.getDocumentElement(), fwAttrs, libAttrs, styleableAliases, report, lib.name, f.getParent().getFileName().toString().startsWith("values")))
                        write(d, t);
                    else Files.copy(f, t);
                } else Files.copy(f, t);
            }
            lib.res = copy;
        }
        for (String r : report) System.out.println("[android] rewrote " + r);

        // ---- merged manifest
        Document app = parse(manifest);
        Element root = app.getDocumentElement();
        String pkg = root.getAttribute("package");
        mergeManifests(app, libs, pkg, minSdk, targetSdk);
        Path merged = work.resolve("AndroidManifest.xml");
        write(app, merged);

        // ---- aapt
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk,
                "-M", merged.toString(), "-I", framework.toString(), "-J", gen.toString(),
                "-F", apk.toString(), "--output-text-symbols", work.toString(), "-0", "onnx", "-0", "tflite"));
        if (hasFiles(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        LinkedHashSet<String> extra = new LinkedHashSet<>();
        for (Lib lib : libs) {
            if (lib.res == null) continue;
            cmd.add("-S"); cmd.add(lib.res.toString());
            if (!lib.pkg.equals(pkg)) extra.add(lib.pkg);
        }
        if (hasFiles(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        for (Lib lib : libs) if (lib.assets != null) { cmd.add("-A"); cmd.add(lib.assets.toString()); }
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        // aapt compiles a copy of the manifest: attribute values the -I framework cannot encode (e.g.
        // foregroundServiceType="camera" from API 30 against the API 29 framework-res.apk) are dropped
        // from that copy only; Robolectric reads the complete merged manifest.
        Path aaptManifest = work.resolve("aapt").resolve("AndroidManifest.xml");
        write(app, aaptManifest);
        cmd.set(cmd.indexOf(merged.toString()), aaptManifest.toString());
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Pattern badAttr = Pattern.compile("AndroidManifest\\.xml:\\d+: error: .*?(?:\\(at '(\\w+)' with value '([^']*)'\\)|attribute '(\\w+)' in package 'android')");
        for (int attempt = 0; ; attempt++) {
            try { run(cmd, null, false); break; }
            catch (ToolFailed f) {
                Matcher mm = badAttr.matcher(f.output);
                Document d = parse(aaptManifest);
                boolean dropped = false;
                while (mm.find()) {
                    String name = mm.group(1) != null ? mm.group(1) : mm.group(3);
                    String value = mm.group(2);
                    dropped |= dropManifestAttr(d.getDocumentElement(), name, value);
                    System.out.println("[android] aapt manifest copy: dropped android:" + name + (value != null ? "=\"" + value + "\"" : "") + " (unknown to " + framework.getFileName() + ")");
                }
                if (!dropped || attempt > 20) { System.out.print(f.output); throw f; }
                write(d, aaptManifest);
            }
        }

        // ---- the app keeps its own R.java (src/main/java); aapt's copy of it would clash
        Files.deleteIfExists(gen.resolve(pkg.replace('.', '/')).resolve("R.java"));

        // ---- R.styleable fields for attrs that were dropped (compiled library code still reads them)
        if (!styleableAliases.isEmpty()) addStyleableAliases(gen, styleableAliases);

        // ---- R classes of test-only libraries go to the test sources
        if (testGen != null) {
            Set<String> mainPkgs = new HashSet<>(List.of(pkg));
            for (Lib lib : libs) if (!lib.test) mainPkgs.add(lib.pkg);
            for (Lib lib : libs) {
                if (!lib.test || lib.res == null || mainPkgs.contains(lib.pkg)) continue;
                Path rel = Paths.get(lib.pkg.replace('.', '/'), "R.java");
                if (!Files.exists(gen.resolve(rel))) continue;
                Files.createDirectories(testGen.resolve(rel).getParent());
                Files.move(gen.resolve(rel), testGen.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        Files.writeString(stamp, fingerprint);
        System.out.println("[android] aapt: " + libs.stream().filter(l -> l.res != null).count() + " libraries with resources, "
                + (extra.size() + 1) + " R packages -> " + apk);
    }

    /** true if the android:X occurrence is an attribute name or a style item/attr reference, not e.g. @android:color/X */
    static boolean looksLikeAttrUse(CharSequence text, int start) {
        if (start == 0) return true;
        char c = text.charAt(start - 1);
        return c != '@' && c != '?' && c != '/';
    }

    static boolean rewrite(Document d, Element e, Set<String> fw, Set<String> libAttrs, Map<String, Set<String>> aliases,
                           Set<String> report, String lib, boolean values) {
        boolean changed = false;
        // attributes android:X on any element
        NamedNodeMap as = e.getAttributes();
        for (int i = as.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) as.item(i);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !fw.contains(a.getLocalName())) {
                String x = a.getLocalName();
                e.removeAttributeNode(a);
                if (libAttrs.contains(x)) {
                    Element r = d.getDocumentElement();
                    if (!r.hasAttribute("xmlns:app")) r.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:app", AUTO_NS);
                    e.setAttributeNS(AUTO_NS, "app:" + x, a.getValue());
                    report.add(lib + ": android:" + x + " -> app:" + x);
                } else report.add(lib + ": dropped android:" + x);
                changed = true;
            }
        }
        if (values) {
            String tag = e.getTagName();
            String n = e.getAttribute("name");
            if (tag.equals("id") && e.getParentNode() == d.getDocumentElement()) {
                // aapt2 shorthand <id name="x"/>; aapt (v1) only knows <item type="id" name="x"/>
                Element item = d.createElement("item");
                item.setAttribute("type", "id");
                item.setAttribute("name", n);
                e.getParentNode().replaceChild(item, e);
                report.add(lib + ": <id> -> <item type=\"id\">");
                return true;
            }
            if (tag.equals("macro") || tag.startsWith("staging-public-group") || tag.equals("overlayable")) {
                e.getParentNode().removeChild(e);
                report.add(lib + ": dropped aapt2-only <" + tag + ">");
                return true;
            }
            if (n.startsWith("android:") && !fw.contains(n.substring(8)) && (tag.equals("item") || tag.equals("attr"))) {
                Element parent = (Element) e.getParentNode();
                if (tag.equals("attr") && parent.getTagName().equals("declare-styleable")) {
                    String styleable = parent.getAttribute("name").replace('.', '_');
                    aliases.computeIfAbsent(styleable + "_android_" + n.substring(8), k -> new TreeSet<>()).add(styleable + "_" + n.substring(8));
                }
                parent.removeChild(e);
                report.add(lib + ": dropped <" + tag + " name=\"" + n + "\">");
                return true;
            }
        }
        List<Element> kids = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) kids.add((Element) c);
        for (Element k : kids) changed |= rewrite(d, k, fw, libAttrs, aliases, report, lib, values);
        return changed;
    }

    static void addStyleableAliases(Path gen, Map<String, Set<String>> aliases) throws IOException {
        Pattern field = Pattern.compile("public static (?:final )?int (\\w+)\\s*=\\s*(\\d+);");
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String src = Files.readString(r);
                int at = src.indexOf("public static final class styleable {");
                if (at < 0) continue;
                int body = src.indexOf('{', at) + 1;
                Map<String, String> values = new HashMap<>();
                Matcher m = field.matcher(src);
                while (m.find()) if (m.start() > at) values.put(m.group(1), m.group(2));
                StringBuilder add = new StringBuilder();
                for (Map.Entry<String, Set<String>> a : aliases.entrySet()) {
                    if (values.containsKey(a.getKey())) continue;
                    for (String target : a.getValue())
                        if (values.containsKey(target)) {
                            add.append("\n        /** alias: framework attr missing from the -I apk, reads ").append(target).append(" */\n")
                               .append("        public static final int ").append(a.getKey()).append("=").append(values.get(target)).append(";");
                            break;
                        }
                }
                if (add.length() > 0) Files.writeString(r, src.substring(0, body) + add + src.substring(body));
            }
        }
    }

    static void mergeManifests(Document app, List<Lib> libs, String pkg, String minSdk, String targetSdk) {
        Element root = app.getDocumentElement();
        Element application = first(root, "application");
        if (application == null) { application = app.createElement("application"); root.appendChild(application); }
        Element usesSdk = first(root, "uses-sdk");
        if (usesSdk == null) { usesSdk = app.createElement("uses-sdk"); root.insertBefore(usesSdk, root.getFirstChild()); }
        if (!usesSdk.hasAttributeNS(ANDROID_NS, "minSdkVersion")) usesSdk.setAttributeNS(ANDROID_NS, "android:minSdkVersion", minSdk);
        if (!usesSdk.hasAttributeNS(ANDROID_NS, "targetSdkVersion")) usesSdk.setAttributeNS(ANDROID_NS, "android:targetSdkVersion", targetSdk);
        Set<String> perms = new HashSet<>();
        for (Element p : children(root, "uses-permission")) perms.add(p.getAttributeNS(ANDROID_NS, "name"));
        Map<String, Element> comps = new HashMap<>();
        for (Element c : children(application, null)) comps.put(c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name"), c);
        for (Lib lib : libs) {
            Element lr = lib.manifest.getDocumentElement();
            for (Element p : children(lr, "uses-permission")) {
                String n = p.getAttributeNS(ANDROID_NS, "name");
                if (isRemove(p) || !perms.add(n)) continue;
                root.insertBefore(importClean(app, p, pkg), application);
            }
            Element la = first(lr, "application");
            if (la == null) continue;
            for (Element c : children(la, null)) {
                String key = c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name");
                if (isRemove(c)) continue;
                Element existing = comps.get(key);
                if (existing == null) {
                    Element copy = importClean(app, c, pkg);
                    application.appendChild(copy);
                    comps.put(key, copy);
                } else {
                    // merge children (e.g. androidx.startup meta-data of several libraries into one provider)
                    Set<String> have = new HashSet<>();
                    for (Element k : children(existing, null)) have.add(k.getTagName() + "|" + k.getAttributeNS(ANDROID_NS, "name"));
                    for (Element k : children(c, null))
                        if (!isRemove(k) && have.add(k.getTagName() + "|" + k.getAttributeNS(ANDROID_NS, "name")))
                            existing.appendChild(importClean(app, k, pkg));
                }
            }
        }
        stripTools(root);
    }

    static boolean isRemove(Element e) { return e.getAttributeNS(TOOLS_NS, "node").startsWith("remove"); }

    static Element importClean(Document d, Element e, String pkg) {
        Element c = (Element) d.importNode(e, true);
        replacePlaceholders(c, pkg);
        return c;
    }

    static void replacePlaceholders(Element e, String pkg) {
        NamedNodeMap as = e.getAttributes();
        for (int i = 0; i < as.getLength(); i++) {
            Attr a = (Attr) as.item(i);
            a.setValue(a.getValue().replace("${applicationId}", pkg));
        }
        for (Element k : children(e, null)) replacePlaceholders(k, pkg);
    }

    static void stripTools(Element e) {
        NamedNodeMap as = e.getAttributes();
        for (int i = as.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) as.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().startsWith("xmlns:") && TOOLS_NS.equals(a.getValue())))
                e.removeAttributeNode(a);
        }
        for (Element k : children(e, null)) stripTools(k);
    }

    static Element first(Element p, String tag) {
        List<Element> l = children(p, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> children(Element p, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && (tag == null || ((Element) c).getTagName().equals(tag))) l.add((Element) c);
        return l;
    }

    // ------------------------------------------------------------------------------------------ utilities
    static Document parse(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static void write(Document d, Path p) throws Exception {
        Files.createDirectories(p.getParent());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream os = Files.newOutputStream(p)) { t.transform(new DOMSource(d), new StreamResult(os)); }
    }

    static boolean hasFiles(Path d) throws IOException {
        if (!Files.isDirectory(d)) return false;
        try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
    }

    static List<Path> listFiles(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static void digestTree(MessageDigest md, Path p) throws IOException {
        if (!Files.exists(p)) { md.update(("missing " + p).getBytes(StandardCharsets.UTF_8)); return; }
        List<Path> files = Files.isDirectory(p) ? listFiles(p) : List.of(p);
        for (Path f : files)
            md.update((f + " " + Files.size(f) + " " + Files.getLastModifiedTime(f).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String run(List<String> cmd, Path dir, boolean capture) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) pb.directory(dir.toFile());
        Process p;
        try { p = pb.start(); }
        catch (IOException e) { throw new IOException(cmd.get(0) + " not found: apt-get install aapt android-framework-res", e); }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) { in.transferTo(buf); }
        int rc = p.waitFor();
        String out = buf.toString(StandardCharsets.UTF_8);
        if (rc != 0) throw new ToolFailed(String.join(" ", cmd.subList(0, Math.min(3, cmd.size()))) + " ... failed with exit code " + rc, out);
        if (!capture && !out.isBlank()) System.out.print(out.lines().filter(l -> !l.isBlank()).map(l -> "[aapt] " + l + "\n").collect(Collectors.joining()));
        return out;
    }

    static final class ToolFailed extends IOException {
        final String output;
        ToolFailed(String msg, String output) { super(msg + "\n" + output); this.output = output; }
    }

    static boolean dropManifestAttr(Element e, String name, String value) {
        boolean r = false;
        Attr a = e.getAttributeNodeNS(ANDROID_NS, name);
        if (a != null && (value == null || a.getValue().equals(value))) { e.removeAttributeNode(a); r = true; }
        for (Element k : children(e, null)) r |= dropManifestAttr(k, name, value);
        return r;
    }
}
