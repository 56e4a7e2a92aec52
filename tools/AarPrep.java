// Prepares the Android parts of the build that Maven cannot do by itself. Run by exec-maven-plugin
// in generate-sources; JDK only, plus Debian's aapt and framework-res.apk.
//  1. unpacks every AAR listed by dependency:list into target/aar/<group>/<artifact>/<version>/
//     (classes.jar, libs/*.jar, res/, assets/, AndroidManifest.xml, R.txt);
//  2. strips from the libraries' res/ what aapt cannot link against the API 29 framework-res.apk
//     (references to android: attributes and resources added after API 29);
//  3. extracts every classes.jar (and libs/*.jar) into target/classes, so that the Kotlin and Java
//     compilers and Surefire see the AAR classes without any class-path configuration;
//  4. runs aapt package over the app's res/ and all libraries' res/ (app first: it wins), giving the
//     app's R.java and the resource apk target/resources.ap_ that Robolectric loads (binary mode);
//  5. writes an R.java for every library package from the library's R.txt with the app's final ids
//     (the library's compiled classes read their own R fields at run time);
//  6. writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
// Usage: java tools/AarPrep.java <basedir> [app package, by default the manifest's]
// Options: -Dframework.res=<framework-res.apk> (default Debian's), -Daapt=<aapt binary> (default aapt on the PATH).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Runs as one pass over static state: main sets base and target once, and loadFramework must fill
 * framework and frameworkApi before unpack, because the XML filters decide what to drop by looking
 * names up in that set. Each Aar record pairs its source archive with its unpack directory, and
 * every later step reads the unpacked files from that directory, not the archive. aapt writes
 * target/R.txt, which libraryR reads to give library symbols the app's final ids, so aapt must run
 * before libraryR. Unpacking and class extraction keep stamp files so that unchanged inputs are
 * skipped on later runs.
 */
public class AarPrep {
  static final String FRAMEWORK = System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk");
  static final String AAPT = System.getProperty("aapt", "aapt");
  static Path base, target;
  static Set<String> framework = new HashSet<>(); // public framework resources, as "type/name"
  /**
   * Part of each AAR's unpack stamp, so a framework apk with a different API re-unpacks and
   * re-filters every library.
   */
  static int frameworkApi; // 29 for Debian 12's android-framework-res

  /**
   * The first three fields come from the first three colon-separated coordinates of a list line,
   * and dir is target/aar/ plus the first one with dots turned into folders, then the second and
   * the third.
   */
  record Aar(String g, String a, String v, Path file, Path dir) {}

  // the app's res as tools/GenSources.java left it (data-binding layouts unwrapped), else src/main/res
  static Path appRes() {
    // When target/app-res exists it is what aapt compiles and what the Robolectric config names,
    // in place of src/main/res.
    Path processed = target.resolve("app-res");
    return Files.isDirectory(processed) ? processed : base.resolve("src/main/res");
  }

  public static void main(String[] args) throws Exception {
    base = Paths.get(args[0]).toAbsolutePath();
    Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(base.resolve("src/main/AndroidManifest.xml")));
    // An explicit second argument wins, then the manifest's first package attribute; with neither,
    // appPackage stays null.
    String appPackage = args.length > 1 ? args[1] : pkg.find() ? pkg.group(1) : null;
    target = base.resolve("target");
    List<Aar> aars = readList(target.resolve("aar-list.txt"));
    // Must precede unpack: filtering needs frameworkApi and the public resource set.
    loadFramework();
    for (Aar aar : aars) unpack(aar);
    // Runs only after every AAR is unpacked, because it needs the style names of all libraries and
    // the app together.
    implicitParents(aars);
    extractClasses(aars);
    Path gen = target.resolve("generated-sources/r");
    // aapt writes target/R.txt, which libraryR reads next.
    aapt(aars, gen);
    libraryR(aars, gen, appPackage);
    testConfig(appPackage);
  }

  // "   androidx.core:core:aar:1.13.1:compile:~/.m2/.../core-1.13.1.aar" (dependency:list, absolute paths)
  static List<Aar> readList(Path list) throws IOException {
    List<Aar> r = new ArrayList<>();
    // Example: a line ending in androidx.core:core:aar:1.13.1:compile:/path/core-1.13.1.aar gives
    // dir target/aar/androidx/core/core/1.13.1; the scope must be lowercase letters, text after
    // ".aar" is ignored, and lines that don't match are skipped.
    Pattern p = Pattern.compile("^\\s*([^:\\s]+):([^:]+):aar:([^:]+):[a-z]+:(.+?\\.aar)\\b.*$");
    for (String line : Files.readAllLines(list)) {
      Matcher m = p.matcher(line);
      if (m.matches()) r.add(new Aar(m.group(1), m.group(2), m.group(3), Paths.get(m.group(4)),
          target.resolve("aar").resolve(m.group(1).replace('.', '/')).resolve(m.group(2)).resolve(m.group(3))));
    }
    return r;
  }

  static void loadFramework() throws Exception {
    Process b = new ProcessBuilder(AAPT, "dump", "badging", FRAMEWORK).redirectErrorStream(true).start();
    // The badging output is read in full before waitFor so the process cannot block on a full
    // pipe; its exit code is not checked.
    Matcher api = Pattern.compile("sdkVersion:'(\\d+)'").matcher(new String(b.getInputStream().readAllBytes()));
    b.waitFor();
    // No sdkVersion in the badging output leaves the API at 29.
    frameworkApi = api.find() ? Integer.parseInt(api.group(1)) : 29;
    Process p = new ProcessBuilder(AAPT, "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
    // Only spec lines whose flags are exactly 0x40000000 are kept, stored as "type/name", e.g.
    // "attr/theme".
    Pattern spec = Pattern.compile("^\\s*spec resource 0x[0-9a-f]+ android:([^/]+)/(\\S+): flags=0x40000000");
    try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String line; (line = in.readLine()) != null; ) {
        Matcher m = spec.matcher(line);
        if (m.find()) framework.add(m.group(1) + "/" + m.group(2));
      }
    }
    // An empty set counts as failure too, since every later lookup would then report each android:
    // reference as unknown and strip it.
    if (p.waitFor() != 0 || framework.isEmpty()) throw new IllegalStateException("aapt dump of " + FRAMEWORK + " failed");
  }

  static void unpack(Aar aar) throws Exception {
    Path done = aar.dir().resolve(".unpacked");
    String mark = aar.file() + " filtered for API " + frameworkApi;
    // The stamp holds the source path and the API; if either differs or the stamp is missing, the
    // directory is wiped and the AAR unpacked afresh.
    if (Files.exists(done) && Files.readString(done).equals(mark)) return;
    if (Files.exists(aar.dir())) deleteTree(aar.dir());
    try (ZipFile zip = new ZipFile(aar.file().toFile())) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        String n = e.getName();
        // Only these entries are copied out; anything else in the archive is skipped.
        if (e.isDirectory() || !(n.equals("classes.jar") || n.equals("AndroidManifest.xml") || n.equals("R.txt")
            || n.startsWith("res/") || n.startsWith("assets/") || (n.startsWith("libs/") && n.endsWith(".jar")))) continue;
        Path out = aar.dir().resolve(n);
        Files.createDirectories(out.getParent());
        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
      }
    }
    Path res = aar.dir().resolve("res");
    if (Files.isDirectory(res)) {
      // folders for a newer API than framework-res.apk's (values-v31, drawable-night-v34... beside API 29) refer to
      // what it lacks: drop them, the resources fall back to their other folders as on a device of that API
      Pattern newer = Pattern.compile(".*-v(\\d+)(-.*)?$");
      try (Stream<Path> s = Files.list(res)) {
        for (Path d : s.collect(Collectors.toList())) {
          Matcher m = newer.matcher(d.getFileName().toString());
          if (m.matches() && Integer.parseInt(m.group(1)) > frameworkApi) deleteTree(d);
        }
      }
      List<Path> xmls;
      try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
      // Collected from every values folder before any file is filtered, so a macro defined in one
      // file can be inlined in another; a later definition of the same name overwrites an earlier
      // one.
      Map<String, String> macros = new HashMap<>(); // aapt2's <macro name="m">value</macro>, used as @macro/m
      Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
      for (Path f : xmls) if (f.getParent().getFileName().toString().startsWith("values")) {
        Matcher m = macro.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
      for (Path f : xmls) filterXml(f, macros);
    }
    // The directory may not exist if the AAR held none of the copied entries; the stamp is written
    // last, so an interrupted unpack is redone on the next run.
    Files.createDirectories(aar.dir());
    Files.writeString(done, mark);
  }

  static void deleteTree(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) {
      // Reverse path order deletes children before their folders, as Files.delete needs an empty
      // directory.
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }

  // ---- 2. what aapt cannot link against the API 29 framework ----
  static final Pattern REF = Pattern.compile("^[@?]\\+?android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)$");

  /**
   * Returns true only for a framework reference missing from the public set; ids, and anything
   * written with "@+", always pass. Example: "?android:lStar" has no type, so it is looked up as
   * "attr/lStar".
   */
  static boolean unknownRef(String value) { // @android:color/x, ?android:attr/x, ?android:x
    Matcher m = REF.matcher(value.trim());
    if (!m.matches()) return false;
    String type = m.group(1) != null ? m.group(1) : "attr";
    if (value.trim().startsWith("@+") || type.equals("id")) return false;
    return !framework.contains(type + "/" + m.group(2));
  }

  static boolean unknownAttr(String name) { // android:lStar
    // substring(8) drops the eight characters of "android:", so "android:lStar" is looked up as
    // "attr/lStar".
    return name.startsWith("android:") && !framework.contains("attr/" + name.substring(8));
  }

  static String unmacro(String v, Map<String, String> macros) {
    // Follows chains such as @macro/a -> "@macro/b" -> "12dp"; an unknown name maps to itself, and
    // the limit of 10 ends a cycle.
    for (int i = 0; i < 10 && v.trim().startsWith("@macro/"); i++) v = macros.getOrDefault(v.trim().substring(7), v);
    return v;
  }

  static void filterXml(Path f, Map<String, String> macros) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc;
    // A file that does not parse is left as it is, and a parsed file is rewritten only if
    // something changed.
    try { doc = dbf.newDocumentBuilder().parse(f.toFile()); } catch (Exception e) { return; }
    // A one-element array lets the recursive calls report a change back up.
    boolean[] changed = {false};
    filterElement(doc.getDocumentElement(), changed, macros);
    if (!changed[0]) return;
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
  }

  static void filterElement(Element e, boolean[] changed, Map<String, String> macros) {
    String tag = e.getTagName();
    // Its value was already collected in unpack, and references to it are inlined below.
    if (tag.equals("macro")) { e.getParentNode().removeChild(e); changed[0] = true; return; } // inlined below
    // Only an <id> directly under the root element is rewritten.
    if (tag.equals("id") && e.getParentNode() == e.getOwnerDocument().getDocumentElement()) { // <id name="x"/> is aapt2's
      Element item = e.getOwnerDocument().createElement("item");
      item.setAttribute("type", "id"); item.setAttribute("name", e.getAttribute("name"));
      e.getParentNode().replaceChild(item, e); changed[0] = true; return;
    }
    // Example: <dimen name="x">50%</dimen> becomes <item name="x" type="dimen"
    // format="fraction">50%</item>.
    if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) { // aapt: "Fraction types not allowed" in <dimen>
      Element item = e.getOwnerDocument().createElement("item");
      item.setAttribute("name", e.getAttribute("name")); item.setAttribute("type", "dimen"); item.setAttribute("format", "fraction");
      item.setTextContent(e.getTextContent().trim());
      e.getParentNode().replaceChild(item, e); changed[0] = true; return;
    }
    // Only an element whose single child is text is inlined; a value with an unknown macro name is
    // written back unchanged.
    if (e.getFirstChild() != null && e.getFirstChild() == e.getLastChild() && e.getFirstChild() instanceof Text
        && e.getTextContent().trim().startsWith("@macro/")) {
      e.setTextContent(unmacro(e.getTextContent(), macros)); changed[0] = true;
    }
    // <attr name="android:lStar"/> in a declare-styleable, <item name="android:lStar">, <item>@android:color/new</item>
    if ((tag.equals("attr") || tag.equals("item")) && unknownAttr(e.getAttribute("name"))
        || (tag.equals("item") || tag.equals("color") || tag.equals("dimen") || tag.equals("drawable")) && unknownRef(e.getTextContent())) {
      // A removed element returns at once, so its attributes and children are not visited.
      e.getParentNode().removeChild(e); changed[0] = true; return;
    }
    if (tag.equals("attr") && e.getAttribute("name").startsWith("android:") && e.hasAttribute("format")) {
      e.removeAttribute("format"); changed[0] = true; // aapt refuses to redefine a framework attribute's format
    }
    NamedNodeMap attrs = e.getAttributes();
    // Walks backwards because removing a node shrinks the live NamedNodeMap, and a forward walk
    // would skip the attribute after each removal.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      if (a.getValue().trim().startsWith("@macro/")) { a.setValue(unmacro(a.getValue(), macros)); changed[0] = true; }
      // Example: "@id/title" becomes "@+id/title".
      if (a.getValue().startsWith("@id/")) { a.setValue("@+id/" + a.getValue().substring(4)); changed[0] = true; } // aapt: no forward refs
      boolean android = "http://schemas.android.com/apk/res/android".equals(a.getNamespaceURI());
      // Example: android:lStar="0.5" is dropped if attr/lStar is not public, as is any attribute
      // whose value is an unknown framework reference.
      if (android && !framework.contains("attr/" + a.getLocalName()) || unknownRef(a.getValue())) {
        e.removeAttributeNode(a); changed[0] = true;
      }
    }
    // Children are copied into a list first because the recursive call may remove or replace a
    // child, which would break a walk by next sibling.
    List<Element> kids = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) kids.add((Element) n);
    for (Element k : kids) filterElement(k, changed, macros);
  }

  // aapt requires the implicit parent of <style name="A.B"> (A) to exist, aapt2 does not: give parent="" where A is nowhere
  static void implicitParents(List<Aar> aars) throws IOException {
    List<Path> dirs = new ArrayList<>();
    if (Files.isDirectory(appRes())) dirs.add(appRes());
    for (Aar aar : aars) if (Files.isDirectory(aar.dir().resolve("res"))) dirs.add(aar.dir().resolve("res"));
    List<Path> values = new ArrayList<>();
    for (Path d : dirs) try (Stream<Path> s = Files.walk(d, 2)) {
      s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).forEach(values::add);
    }
    Set<String> styles = new HashSet<>();
    Pattern style = Pattern.compile("<style\\s+name=\"([^\"]+)\"");
    for (Path f : values) { Matcher m = style.matcher(Files.readString(f)); while (m.find()) styles.add(m.group(1)); }
    // Group 1 is everything before the last dot, as "A.B" for "A.B.C"; the lookahead skips tags
    // that already have a parent= before the closing >.
    Pattern noParent = Pattern.compile("<style\\s+name=\"([^\"]+)\\.[^.\"]+\"(?![^>]*\\bparent=)");
    for (Path f : values) {
      // Files under the project's src folder are read for style names but never rewritten.
      if (f.startsWith(base.resolve("src"))) continue;
      String text = Files.readString(f);
      Matcher m = noParent.matcher(text);
      StringBuilder out = new StringBuilder();
      boolean changed = false;
      while (m.find()) {
        String rep = m.group();
        if (!styles.contains(m.group(1))) { rep += " parent=\"\""; changed = true; }
        // quoteReplacement copies $ and \ in the matched text literally.
        m.appendReplacement(out, Matcher.quoteReplacement(rep));
      }
      m.appendTail(out);
      if (changed) Files.writeString(f, out);
    }
  }

  // ---- 3. library classes into target/classes ----
  static void extractClasses(List<Aar> aars) throws IOException {
    Path classes = target.resolve("classes");
    Path stamp = target.resolve("aar-classes.txt"); // the AARs extracted, then the files written
    // The stamp holds the AAR paths, then "--", then every file written; the same AAR list skips
    // extraction, and any other list first deletes the files written last time, then extracts all
    // jars again.
    String list = aars.stream().map(a -> a.file().toString()).collect(Collectors.joining("\n")) + "\n--\n";
    if (Files.exists(stamp)) {
      String old = Files.readString(stamp);
      if (old.startsWith(list)) return;
      // The + 4 skips the "\n--\n" separator itself.
      for (String f : old.substring(old.indexOf("\n--\n") + 4).split("\n")) // a library left or changed: drop its classes
        if (!f.isEmpty()) Files.deleteIfExists(classes.resolve(f));
    }
    Set<String> written = new TreeSet<>();
    Map<String, Set<String>> services = new TreeMap<>();
    for (Aar aar : aars) {
      List<Path> jars = new ArrayList<>();
      if (Files.exists(aar.dir().resolve("classes.jar"))) jars.add(aar.dir().resolve("classes.jar"));
      if (Files.isDirectory(aar.dir().resolve("libs"))) try (Stream<Path> s = Files.list(aar.dir().resolve("libs"))) {
        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
      for (Path jar : jars) try (ZipFile zip = new ZipFile(jar.toFile())) {
        for (ZipEntry e : Collections.list(zip.entries())) {
          String n = e.getName();
          // Jar manifests and .SF or .RSA files under META-INF are not copied.
          if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/") && (n.endsWith(".SF") || n.endsWith(".RSA"))) continue;
          // Service files from several jars are unioned in a LinkedHashSet, keeping first-seen
          // order without duplicates, and written after all jars; a class found in two jars is
          // overwritten, so the later AAR in the list wins.
          if (n.startsWith("META-INF/services/")) { // merge, don't overwrite
            try (InputStream in = zip.getInputStream(e)) {
              services.computeIfAbsent(n, k -> new LinkedHashSet<>()).addAll(
                  Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")));
            }
            continue;
          }
          Path out = classes.resolve(n);
          Files.createDirectories(out.getParent());
          try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
          written.add(n);
        }
      }
    }
    for (Map.Entry<String, Set<String>> s : services.entrySet()) {
      Path out = classes.resolve(s.getKey());
      Files.createDirectories(out.getParent());
      Files.write(out, s.getValue().stream().filter(l -> !l.isBlank()).collect(Collectors.toList()));
      written.add(s.getKey());
    }
    // The TreeSet writes the file names in sorted order.
    Files.writeString(stamp, list + String.join("\n", written) + "\n");
  }

  // ---- 4. aapt ----
  static void aapt(List<Aar> aars, Path gen) throws Exception {
    // manifestForAapt runs while this list is built, so any target/manifest-res it creates already
    // exists when the -S check below runs.
    List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", manifestForAapt().toString(), "-I", FRAMEWORK,
        "-J", gen.toString(), "--output-text-symbols", target.toString(), "-F", target.resolve("resources.ap_").toString()));
    // The -S folders go app first, then libraries in list order, then manifest-res.
    if (Files.isDirectory(appRes())) { cmd.add("-S"); cmd.add(appRes().toString()); }
    for (Aar aar : aars) if (Files.isDirectory(aar.dir().resolve("res"))) { cmd.add("-S"); cmd.add(aar.dir().resolve("res").toString()); }
    if (Files.isDirectory(target.resolve("manifest-res"))) { cmd.add("-S"); cmd.add(target.resolve("manifest-res").toString()); }
    if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
    Files.createDirectories(gen);
    Path log = target.resolve("aapt.log");
    // aapt's output goes only to aapt.log and is echoed to stderr on failure.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    if (p.waitFor() != 0) {
      System.err.println(Files.readString(log));
      throw new IllegalStateException("aapt failed, see " + log);
    }
  }

  // The manifest as aapt can link it against the API 29 framework-res.apk: a foregroundServiceType
  // added later (API 34's specialUse) becomes a reference to an integer of its value, which
  // Android's package parser reads as the same flag.
  static Path manifestForAapt() throws IOException {
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    String xml = Files.readString(manifest), specialUse = "android:foregroundServiceType=\"specialUse\"";
    // Without the specialUse value the project's own manifest is used unchanged and no
    // manifest-res is written.
    if (!xml.contains(specialUse)) return manifest;
    Path values = target.resolve("manifest-res/values/manifest_values.xml");
    Files.createDirectories(values.getParent());
    Files.writeString(values, "<resources><integer name=\"foreground_service_type_special_use\">0x40000000</integer></resources>\n");
    Path out = target.resolve("AndroidManifest.xml");
    // Example: android:foregroundServiceType="specialUse" becomes
    // "@integer/foreground_service_type_special_use", the integer written just above.
    Files.writeString(out, xml.replace(specialUse, "android:foregroundServiceType=\"@integer/foreground_service_type_special_use\""));
    return out;
  }

  // ---- 5. library R classes ----
  record Sym(String type, String name, String value) {}

  static List<Sym> readRTxt(Path f) throws IOException {
    List<Sym> r = new ArrayList<>();
    for (String line : Files.readAllLines(f)) {
      // Example: "int attr foo 0x7f040001" gives Sym(attr, foo, 0x7f040001); the four-way split
      // keeps an array such as "{ 0x1, 0x2 }" whole as the value, and lines with fewer words are
      // skipped.
      String[] w = line.trim().split("\\s+", 4);
      if (w.length == 4) r.add(new Sym(w[1], w[2], w[3]));
    }
    return r;
  }

  static int[] ids(String array) { // "{ 0x7f030000, 0x0101000e }"
    String in = array.replaceAll("[{}\\s]", "");
    // parseUnsignedInt takes ids with the high bit set without overflow; "{ }" gives an empty
    // array.
    return in.isEmpty() ? new int[0] : Arrays.stream(in.split(",")).mapToInt(s -> s.startsWith("0x") ? Integer.parseUnsignedInt(s.substring(2), 16) : Integer.parseInt(s)).toArray();
  }

  static void libraryR(List<Aar> aars, Path gen, String appPackage) throws Exception {
    Map<String, Integer> app = new HashMap<>(); // "attr/name" -> final id
    for (Sym s : readRTxt(target.resolve("R.txt")))
      if (!s.type().equals("styleable")) app.put(s.type() + "/" + s.name(), Integer.decode(s.value()));
    Map<String, Map<String, TreeMap<String, String>>> byPackage = new TreeMap<>(); // package -> type -> name -> java value
    for (Aar aar : aars) {
      Path rtxt = aar.dir().resolve("R.txt"), manifest = aar.dir().resolve("AndroidManifest.xml");
      // AARs with a missing or empty R.txt, no manifest, or the app's own package get no R class
      // here.
      if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(manifest)) continue;
      Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
      if (!m.find() || m.group(1).equals(appPackage)) continue;
      // AARs sharing a package merge into one R class.
      Map<String, TreeMap<String, String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
      List<Sym> syms = readRTxt(rtxt);
      for (int i = 0; i < syms.size(); i++) {
        Sym s = syms.get(i);
        if (!s.type().equals("styleable")) {
          Integer id = app.get(s.type() + "/" + s.name());
          // A symbol missing from the app's R.txt gets 0x0.
          types.computeIfAbsent(s.type(), k -> new TreeMap<>()).put(s.name(), "0x" + Integer.toHexString(id == null ? 0 : id));
          continue;
        }
        // Index lines reached outside an array are skipped; the inner loop consumes those that
        // follow their array.
        if (!s.value().startsWith("{")) continue;
        // int[] styleable S { ids } followed by "int styleable S_attr index" lines
        int[] libIds = ids(s.value());
        List<String> entryNames = new ArrayList<>();
        int[] newIds = new int[libIds.length];
        int j = i + 1;
        // Example: "int[] styleable Foo { 0x7f030000, 0x0101000e }" is followed by "int styleable
        // Foo_bar 0" and "int styleable Foo_android_text 1"; the loop stops at the first line not
        // of this form.
        for (; j < syms.size() && syms.get(j).type().equals("styleable") && !syms.get(j).value().startsWith("{")
            && syms.get(j).name().startsWith(s.name() + "_"); j++) {
          Sym e = syms.get(j);
          int idx = Integer.parseInt(e.value());
          String attr = e.name().substring(s.name().length() + 1);
          int id = libIds[idx];
          // An id with top byte 0x01 is kept; any other is replaced by the app's id for the attr
          // named after the "S_" prefix, or 0 if the app has none.
          if ((id >>> 24) != 0x01) { Integer f = app.get("attr/" + attr); id = f == null ? 0 : f; } // framework ids are stable
          newIds[idx] = id;
          entryNames.add(e.name() + "=" + idx);
        }
        Integer[] order = new Integer[libIds.length];
        for (int k = 0; k < order.length; k++) order[k] = k;
        // Sorts the indices by new id read as unsigned; pos maps each old index to its place in
        // the sorted array. Example: newIds {0x7f040010, 0x0101000e} gives order {1, 0}, so
        // Foo_bar becomes 1 and the array {0x101000e, 0x7f040010}.
        Arrays.sort(order, Comparator.comparingLong(k -> newIds[k] & 0xffffffffL)); // attrs arrays must be sorted
        int[] pos = new int[libIds.length];
        StringBuilder arr = new StringBuilder("{ ");
        for (int k = 0; k < order.length; k++) { pos[order[k]] = k; arr.append(k > 0 ? ", " : "").append("0x").append(Integer.toHexString(newIds[order[k]])); }
        TreeMap<String, String> st = types.computeIfAbsent("styleable", k -> new TreeMap<>());
        st.put(s.name(), "new int[] " + arr.append(" }"));
        for (String en : entryNames) {
          String[] kv = en.split("=");
          st.put(kv[0], String.valueOf(pos[Integer.parseInt(kv[1])]));
        }
        // Continues after the consumed index lines.
        i = j - 1;
      }
    }
    for (Map.Entry<String, Map<String, TreeMap<String, String>>> p : byPackage.entrySet()) {
      // Types and fields come out sorted by the TreeMaps; a value starting "new" makes an int[]
      // field.
      StringBuilder src = new StringBuilder("package " + p.getKey() + ";\n\n/** Generated by tools/AarPrep.java from the library's R.txt with the app's ids. */\npublic final class R {\n");
      for (Map.Entry<String, TreeMap<String, String>> t : p.getValue().entrySet()) {
        src.append("  public static final class ").append(t.getKey()).append(" {\n");
        for (Map.Entry<String, String> f : t.getValue().entrySet())
          src.append("    public static final int").append(f.getValue().startsWith("new") ? "[] " : " ")
             .append(f.getKey()).append(" = ").append(f.getValue()).append(";\n");
        src.append("  }\n");
      }
      // Written into the same generated-sources/r tree that aapt's -J uses for the app's R.java.
      Path out = gen.resolve(p.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, src.append("}\n"));
    }
  }

  // ---- 6. Robolectric's test config ----
  static void testConfig(String appPackage) throws IOException {
    Path assets = base.resolve("src/main/assets");
    // When the app has no assets folder, an empty target/no-assets is created and named instead.
    if (!Files.isDirectory(assets)) { assets = target.resolve("no-assets"); Files.createDirectories(assets); }
    Path out = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(out.getParent());
    // All paths are absolute because base is made absolute in main.
    Files.writeString(out, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
        + "android_merged_resources=" + appRes() + "\n"
        + "android_merged_assets=" + assets + "\n"
        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
        + "android_custom_package=" + appPackage + "\n");
  }
}
