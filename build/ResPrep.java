// Build step, run by Maven (exec-maven-plugin) before the Java compile: unpacks the library AARs that
// maven-dependency-plugin copied to target/aar (their classes into target/classes or target/test-classes),
// rewrites the few library resources that Debian's aapt v1 rejects, runs aapt over the app's res/ and the
// libraries' res/, writes each library's R class from its own R.txt with the app's values, and writes
// the test_config.properties through which Robolectric finds the manifest and the resource apk.
// Usage: java build/ResPrep.java <project dir> <framework-res.apk> <build output dir>

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class ResPrep {
    /**
     * Namespace URI given to android: attributes set in moveInlineResources, and the value of the
     * xmlns:android declaration put on each extracted file's root.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * DOM requires this URI as the namespace when an xmlns: attribute is set through
     * setAttributeNS.
     */
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /**
     * args[0] is the project folder, args[1] the framework apk handed to aapt as -I, and args[2]
     * the build output folder. The steps must run in this order: fixResources edits the unpacked
     * res before aapt reads it, and the R classes and test config need aapt's R.txt and
     * resources.ap_.
     */
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[2]).toAbsolutePath();
        Path unpacked = target.resolve("aar/unpacked");
        Path gen = target.resolve("generated-sources/r");
        // Both folders are cleared first because unpack only adds or overwrites files. Otherwise
        // files dropped from an AAR would stay in its folder, and R.java files for packages no
        // longer present would still be compiled.
        deleteTree(unpacked);
        deleteTree(gen);

        // Libraries built on the old support library come after the androidx ones, so that an attribute
        // both define keeps its androidx definition.
        List<Path> aars = list(target.resolve("aar/main"));
        // Comparing on the boolean puts false before true, so AARs that are not support ones come
        // first. Ties are ordered by full path, which makes the order repeatable.
        aars.sort(Comparator.comparing((Path p) -> isSupport(p)).thenComparing(Path::toString));
        // Keyed by unpacked folder name in sorted AAR order. That order decides which library's
        // attribute definitions win in fixResources, and the order of the -S arguments.
        Map<String, Path> libRes = new LinkedHashMap<>();
        Map<String, String> libPackages = new LinkedHashMap<>();
        for (Path aar : aars) {
            Path dir = unpack(aar, unpacked, target.resolve("classes"));
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // Only AARs that have both a manifest package and an R.txt get an R class. An AAR with
            // res but no package still has its res compiled.
            if (Files.isDirectory(dir.resolve("res"))) libRes.put(dir.getFileName().toString(), dir.resolve("res"));
            if (pkg != null && Files.exists(dir.resolve("R.txt"))) libPackages.put(dir.getFileName().toString(), pkg);
        }
        // Test AARs only add classes to test-classes. Their res is never handed to aapt, and no R
        // class is written for them.
        for (Path aar : list(target.resolve("aar/test"))) unpack(aar, unpacked, target.resolve("test-classes"));

        // definedAttrs is shared across the fixResources calls, so each library sees the
        // attributes that earlier libraries defined. idRefs is a TreeSet, so the ids come out
        // sorted and without duplicates.
        Set<String> definedAttrs = new HashSet<>();
        Set<String> idRefs = new TreeSet<>();
        for (Path res : libRes.values()) fixResources(res, definedAttrs, idRefs);
        // The forward-ids folder sits under unpacked, so deleteTree clears it on the next run. Its
        // parent, forward-ids/res, is what is passed to aapt with -S.
        Path ids = unpacked.resolve("forward-ids/res/values");
        Files.createDirectories(ids);
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Names are inserted without XML escaping. The @id/ pattern only admits letters, digits,
        // underscore and dot, so no escaping is needed.
        for (String id : idRefs) idXml.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(ids.resolve("ids.xml"), idXml.append("</resources>\n"));

        // -J with -m writes the generated R sources into gen under package folders.
        // --output-text-symbols writes target/R.txt, which supplies every value used by writeR.
        // The -S order is the app res, then each library in sorted order, then the forward ids.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1], "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString(), "-S", project.resolve("src/main/res").toString()));
        for (Path res : libRes.values()) { cmd.add("-S"); cmd.add(res.toString()); }
        cmd.add("-S");
        cmd.add(ids.getParent().toString());
        Files.createDirectories(gen);
        // inheritIO sends aapt's messages to this process's output. A nonzero exit throws before
        // any R class or config is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            // The split is limited to four fields so that a styleable array value keeps its
            // spaces. For example, "int[] styleable Foo { 0x7f010001, 0x7f010002 }" gives the key
            // "styleable Foo" and the value "{ 0x7f010001, 0x7f010002 }". Likewise, "int id title
            // 0x7f0a0001" maps "id title" to "0x7f0a0001".
            String[] f = line.split(" ", 4);
            values.put(f[1] + " " + f[2], f[3]);
        }
        // The library R.txt files give only which symbols each package gets; the values come from
        // the app R.txt above. Two AARs with the same package merge into one set, and the TreeMap
        // writes the packages in name order.
        Map<String, Set<String>> packageSymbols = new TreeMap<>();
        for (Map.Entry<String, String> lib : libPackages.entrySet()) {
            Set<String> symbols = packageSymbols.computeIfAbsent(lib.getValue(), k -> new TreeSet<>());
            for (String line : Files.readAllLines(unpacked.resolve(lib.getKey()).resolve("R.txt"))) {
                String[] f = line.split(" ", 4);
                if (f.length == 4) symbols.add(f[1] + " " + f[2]);
            }
        }
        for (Map.Entry<String, Set<String>> pkg : packageSymbols.entrySet()) {
            // No R class is written for this package from library symbols. Whatever R.java gen
            // holds for it comes from aapt's -J output.
            if (pkg.getKey().equals("com.norlazo.animeme")) continue;
            writeR(gen, pkg.getKey(), pkg.getValue(), values);
        }

        // The file is written under test-classes at com/android/tools, so it is on the test
        // classpath at that resource path. It points at the app manifest, the apk that aapt just
        // built, and the package name.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.norlazo.animeme\n");
    }

    /**
     * Decided by file-name prefix alone. For example, com.android.support.appcompat-v7.aar and
     * android.arch.core.aar count as support, while androidx.core.aar does not.
     */
    static boolean isSupport(Path aar) {
        String name = aar.getFileName().toString();
        return name.startsWith("com.android.support") || name.startsWith("android.arch");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty ArrayList, so main can still sort and loop over it. Only
        // names ending in .aar are returned, sorted by path.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    // Unpacks an AAR's res/, manifest and R.txt into its own folder and its jars' classes into classes.
    static Path unpack(Path aar, Path unpacked, Path classes) throws IOException {
        // The folder name is the file name without .aar, for example foo-1.0.aar becomes
        // unpacked/foo-1.0. That name is also the key in libRes and libPackages.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpacked.resolve(name);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractJar(zip.getInputStream(e), classes);
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return dir;
    }

    static void extractJar(InputStream jar, Path classes) throws IOException {
        // Files.copy reads from the ZipInputStream only up to the end of the current entry, so
        // each loop step writes one file. MANIFEST.MF is skipped, so no jar's manifest is placed
        // in classes.
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // A regex over the raw text takes the first package="..." match. Null, returned when there
        // is no manifest or no match, keeps the AAR out of libPackages.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // The rewrites that aapt v1 needs: <id> tags as <item type="id">, android: attributes in a styleable
    // without a format, an attribute that an earlier library defines made a reference, inline <aapt:attr>
    // moved into files of their own; and every @id/x that a library refers to gathered for a values file.
    static void fixResources(Path res, Set<String> definedAttrs, Set<String> idRefs) throws Exception {
        // Definitions found in this library are held apart and added to definedAttrs only at the
        // end. A name this library defines in several files is therefore not treated as defined by
        // an earlier library.
        Set<String> ownAttrs = new HashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
        // Run on the raw text before any rewrite. "@+id/x" does not contain "@id/", so only plain
        // references are gathered, not declarations.
        Pattern idRef = Pattern.compile("@id/([A-Za-z0-9_.]+)");
        for (Path file : files) {
            String text = Files.readString(file);
            Matcher m = idRef.matcher(text);
            while (m.find()) idRefs.add(m.group(1));
            // Files under any values folder, for example values or values-v21, get the DOM
            // rewrites. Other folders are only checked for inline aapt:attr.
            String folder = file.getParent().getFileName().toString();
            if (folder.startsWith("values")) {
                Document doc = parse(file);
                boolean changed = false;
                for (Element id : elements(doc, "id")) {
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", id.getAttribute("name"));
                    id.getParentNode().replaceChild(item, id);
                    changed = true;
                }
                for (Element attr : elements(doc, "attr")) {
                    String name = attr.getAttribute("name");
                    // A format attribute or any element child, such as an enum or flag, makes it a
                    // definition. A bare <attr name="x"/> inside a styleable is only a reference.
                    boolean definition = attr.hasAttribute("format") || hasElementChild(attr);
                    boolean inStyleable = attr.getParentNode().getNodeName().equals("declare-styleable");
                    // android: attributes are only stripped when they are definitions inside a
                    // styleable. Outside a styleable they are left alone.
                    if (name.startsWith("android:")) {
                        if (inStyleable && definition) { makeReference(attr); changed = true; }
                    } else if ((definition || !inStyleable) && definedAttrs.contains(name)) {
                        if (inStyleable) makeReference(attr);
                        else attr.getParentNode().removeChild(attr);
                        changed = true;
                    } else if (definition) {
                        ownAttrs.add(name);
                    }
                }
                // Files that needed no rewrite are not re-serialized and keep their original
                // bytes.
                if (changed) write(doc, file);
            } else if (text.contains("aapt:attr")) {
                // The check is a plain substring, so any non-values XML whose text contains
                // "aapt:attr" anywhere is parsed and rewritten.
                moveInlineResources(file);
            }
        }
        definedAttrs.addAll(ownAttrs);
    }

    static void makeReference(Element attr) {
        // Dropping the format and every child, including enum and flag values and text, turns a
        // definition into a bare reference.
        attr.removeAttribute("format");
        while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
    }

    static void moveInlineResources(Path file) throws Exception {
        Document doc = parse(file);
        // getElementsByTagName matches the qualified name as written, so only inline elements with
        // the aapt prefix are found. Document order puts outer elements before the ones nested in
        // them, which is why the list is reversed.
        List<Element> inline = elements(doc, "aapt:attr");
        Collections.reverse(inline); // innermost first
        String base = file.getFileName().toString().replaceAll("\\.xml$", "");
        // Strips the leading lowercase type from the folder name. For example, drawable-v21 gives
        // "-v21" and drawable gives "", so the new file goes to animator-v21 or animator.
        String qualifier = file.getParent().getFileName().toString().replaceAll("^[a-z]+", "");
        int n = 0;
        for (Element attr : inline) {
            Element child = firstElementChild(attr);
            String tag = child.getTagName();
            // The element's tag picks the type. For example, objectAnimator maps to animator,
            // pathInterpolator to interpolator, and vector or anything else to drawable.
            String type = tag.equals("objectAnimator") || tag.equals("set") || tag.equals("animator")
                    || tag.equals("propertyValuesHolder") ? "animator"
                    : tag.endsWith("Interpolator") ? "interpolator" : "drawable";
            // n counts in reversed order, so in avd_foo.xml the last inline element in the
            // document becomes avd_foo_inline_0.
            String name = base + "_inline_" + (n++);
            Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element copy = (Element) out.importNode(child, true);
            // Each extracted file gets its own xmlns:android on the root, because the android:
            // attributes copied from the parent document would otherwise have no declaration.
            copy.setAttributeNS(XMLNS_NS, "xmlns:android", ANDROID_NS);
            out.appendChild(copy);
            Path dest = file.getParent().getParent().resolve(type + qualifier).resolve(name + ".xml");
            Files.createDirectories(dest.getParent());
            write(out, dest);
            // The attr is already detached here but still readable. For example,
            // name="android:animation" becomes android:animation="@animator/avd_foo_inline_0" on
            // the parent, and a name without the android: prefix is set with no namespace.
            Element parent = (Element) attr.getParentNode();
            parent.removeChild(attr);
            String attrName = attr.getAttribute("name");
            parent.setAttributeNS(attrName.startsWith("android:") ? ANDROID_NS : null, attrName, "@" + type + "/" + name);
        }
        write(doc, file);
    }

    /**
     * Each symbol is "kind name" looked up in the app values. A symbol that aapt did not produce
     * is skipped, and a value starting with "{" becomes an int[] field.
     */
    static void writeR(Path gen, String pkg, Set<String> symbols, Map<String, String> values) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String symbol : symbols) {
            String value = values.get(symbol);
            if (value == null) continue;
            String[] f = symbol.split(" ");
            String javaType = value.startsWith("{") ? "int[]" : "int";
            // The fields are static but not final, so they are not compile-time constants, and
            // code built against this class reads them at run time. Symbols arrive sorted from
            // their TreeSet, and the TreeMap sorts the inner classes by kind.
            types.computeIfAbsent(f[0], k -> new StringBuilder()).append("        public static ").append(javaType)
                    .append(' ').append(f[1]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
        }
        // The package maps to folders, for example androidx.appcompat becomes
        // gen/androidx/appcompat/R.java, and any existing file there is overwritten.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.append("}\n"));
    }

    static Document parse(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets setAttributeNS and the android namespace work on parsed
        // documents. Lookups by qualified tag name, as in elements, still match the prefix as
        // written.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(file.toFile());
    }

    static void write(Document doc, Path file) throws Exception {
        // A Transformer with no stylesheet copies the tree as it is, with no indentation set, and
        // overwrites the file in place.
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream out = Files.newOutputStream(file)) {
            t.transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    static List<Element> elements(Document doc, String tag) {
        // getElementsByTagName returns a live list. Copying it first keeps the loops in
        // fixResources from skipping items when they replace or remove nodes.
        NodeList list = doc.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) result.add((Element) list.item(i));
        return result;
    }

    static boolean hasElementChild(Element e) {
        return firstElementChild(e) != null;
    }

    static Element firstElementChild(Element e) {
        // Text and comment nodes are skipped. Null means the element has no element child, which
        // is how hasElementChild decides.
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) return (Element) c;
        }
        return null;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parent folders, so each folder is
            // empty when it is deleted. A missing folder is a no-op.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
