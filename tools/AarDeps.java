// Resolves the Android dependencies listed in android-deps.txt the way Gradle does
// (highest requested version wins, strict ranges like [1.7.0] read as 1.7.0, and the entries of a
// POM's own dependencyManagement act as Gradle constraints: they raise the version of a module that
// is in the graph anyway, which keeps AndroidX groups such as lifecycle or collection aligned), and writes
// the whole closure as a flat list into pom.xml, between the BEGIN/END marker comments:
// every node with its exact version, <type>aar</type> for AARs, and an exclusion of all its
// transitive dependencies, so Maven never meets the AAR references that POMs declare
// without a type (Maven would look for a .jar) nor the strict ranges it cannot reconcile.
// Maven is used only to download POMs into the local repository.
// Usage (from the project folder): java tools/AarDeps.java [android-deps.txt] [pom.xml]
// Option: -Drepo=<local repository> when it is not ~/.m2/repository.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;

public class AarDeps {
  static Path repo = Paths.get(System.getProperty("repo",
      System.getProperty("user.home") + "/.m2/repository"));

  record Dep(String g, String a, String v, String type, String scope, boolean optional) {}
  static class Model { String g, a, v, packaging = "jar";
    Map<String,String> props = new HashMap<>(); List<Dep> deps = new ArrayList<>();
    Map<String,String> mgmt = new HashMap<>();
    Map<String,String> constraints = new HashMap<>(); } // its own dependencyManagement: Gradle constraints

  static Map<String, Model> models = new HashMap<>();

  static Path pomPath(String g, String a, String v) {
    return repo.resolve(g.replace('.', '/')).resolve(a).resolve(v).resolve(a + "-" + v + ".pom"); }

  static Set<String> unavailable = new HashSet<>();

  // Downloads the POMs that are not in the local repository yet, in one Maven run;
  // those that the registry does not serve are remembered in 'unavailable'.
  static void fetch(Collection<String[]> gav) throws Exception {
    List<String[]> missing = new ArrayList<>();
    for (String[] c : gav)
      if (!Files.exists(pomPath(c[0], c[1], c[2])) && !unavailable.contains(String.join(":", c))) missing.add(c);
    if (missing.isEmpty()) return;
    StringBuilder sb = new StringBuilder("<project><modelVersion>4.0.0</modelVersion>"
        + "<groupId>tmp</groupId><artifactId>aar-deps-fetch</artifactId><version>1</version><dependencies>");
    for (String[] c : missing) sb.append("<dependency><groupId>").append(c[0]).append("</groupId><artifactId>")
        .append(c[1]).append("</artifactId><version>").append(c[2]).append("</version><type>pom</type>")
        .append("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>");
    sb.append("</dependencies></project>");
    Path tmp = Files.createTempDirectory("aardeps");
    Files.writeString(tmp.resolve("pom.xml"), sb);
    Process p = new ProcessBuilder("mvn", "-q", "-B", "-U", "-Dmaven.repo.local=" + repo, "-f", tmp.resolve("pom.xml").toString(),
        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve").redirectErrorStream(true)
        .redirectOutput(tmp.resolve("mvn.log").toFile()).start();
    p.waitFor();
    for (String[] c : missing)
      if (!Files.exists(pomPath(c[0], c[1], c[2]))) unavailable.add(String.join(":", c));
    Files.delete(tmp.resolve("mvn.log")); Files.delete(tmp.resolve("pom.xml")); Files.delete(tmp);
  }

  static List<Element> kids(Element e, String name) {
    List<Element> r = new ArrayList<>();
    if (e == null) return r;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && ((Element) n).getTagName().equals(name)) r.add((Element) n);
    return r; }
  static Element kid(Element e, String name) { List<Element> l = kids(e, name); return l.isEmpty() ? null : l.get(0); }
  static String text(Element e, String name) { Element k = kid(e, name); return k == null ? null : k.getTextContent().trim(); }

  static String interp(String s, Map<String,String> props) {
    if (s == null) return null;
    for (int i = 0; i < 10 && s.contains("${"); i++) {
      int b = s.indexOf("${"), e = s.indexOf('}', b);
      String val = props.get(s.substring(b + 2, e));
      if (val == null) break;
      s = s.substring(0, b) + val + s.substring(e + 1);
    }
    return s; }

  // A small effective-model builder: parent chain, properties, dependencyManagement and BOM imports.
  static Model model(String g, String a, String v) throws Exception {
    String key = g + ":" + a + ":" + v;
    if (models.containsKey(key)) return models.get(key);
    Path f = pomPath(g, a, v);
    if (!Files.exists(f)) fetch(List.<String[]>of(new String[]{g, a, v}));
    if (!Files.exists(f)) { Model none = new Model(); none.g = g; none.a = a; none.v = v; return none; }
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    Element root = dbf.newDocumentBuilder().parse(f.toFile()).getDocumentElement();
    Model m = new Model();
    Element parent = kid(root, "parent");
    Model pm = null;
    if (parent != null) {
      pm = model(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"));
      m.props.putAll(pm.props); m.mgmt.putAll(pm.mgmt); m.deps.addAll(pm.deps);
    }
    m.g = text(root, "groupId") != null ? text(root, "groupId") : pm.g;
    m.a = a;
    m.v = text(root, "version") != null ? text(root, "version") : pm.v;
    if (text(root, "packaging") != null) m.packaging = text(root, "packaging");
    for (Element props : kids(root, "properties"))
      for (Node n = props.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) m.props.put(((Element) n).getTagName(), n.getTextContent().trim());
    for (String p : new String[]{"project.", "pom.", ""}) {
      m.props.put(p + "version", m.v); m.props.put(p + "groupId", m.g); m.props.put(p + "artifactId", m.a); }
    if (pm != null) { m.props.put("project.parent.version", pm.v); m.props.put("project.parent.groupId", pm.g); }
    for (Element d : kids(kid(kid(root, "dependencyManagement"), "dependencies"), "dependency")) {
      String dg = interp(text(d, "groupId"), m.props), da = interp(text(d, "artifactId"), m.props),
             dv = interp(text(d, "version"), m.props);
      if ("import".equals(text(d, "scope"))) {
        Model bom = model(dg, da, dv);
        bom.mgmt.forEach(m.mgmt::putIfAbsent);
      } else { m.mgmt.put(dg + ":" + da, dv); if (dv != null) m.constraints.put(dg + ":" + da, plain(dv)); }
    }
    for (Element d : kids(kid(root, "dependencies"), "dependency")) {
      String dg = interp(text(d, "groupId"), m.props), da = interp(text(d, "artifactId"), m.props);
      String dv = interp(text(d, "version"), m.props);
      if (dv == null) dv = m.mgmt.get(dg + ":" + da);
      String scope = text(d, "scope") == null ? "compile" : text(d, "scope");
      m.deps.add(new Dep(dg, da, dv, text(d, "type"), scope, "true".equals(text(d, "optional"))));
    }
    models.put(key, m);
    return m;
  }

  static String plain(String v) { // [1.7.0] -> 1.7.0 ; [1.0,2.0) -> 1.0
    if (v == null) return null;
    v = v.trim();
    if (v.startsWith("[") || v.startsWith("(")) {
      String in = v.substring(1, v.length() - 1);
      String[] parts = in.split(",", -1);
      return parts[0].isEmpty() ? parts[1].trim() : parts[0].trim();
    }
    return v; }

  static int cmp(String x, String y) { // numeric-aware version comparison
    String[] a = x.split("[.\\-]"), b = y.split("[.\\-]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      String p = i < a.length ? a[i] : "0", q = i < b.length ? b[i] : "0";
      boolean pn = p.matches("\\d+"), qn = q.matches("\\d+");
      int c;
      if (pn && qn) c = new java.math.BigInteger(p).compareTo(new java.math.BigInteger(q));
      else if (pn) c = 1; // 1.0.0 > 1.0.0-rc01
      else if (qn) c = -1;
      else c = p.compareTo(q);
      if (c != 0) return c;
    }
    return 0; }

  public static void main(String[] args) throws Exception {
    Path depsFile = Paths.get(args.length > 0 ? args[0] : "android-deps.txt");
    Path pom = Paths.get(args.length > 1 ? args[1] : "pom.xml");
    List<String[]> roots = new ArrayList<>(); // scope, g, a, v
    for (String line : Files.readAllLines(depsFile)) {
      line = line.replaceAll("#.*", "").trim();
      if (line.isEmpty()) continue;
      String[] w = line.split("\\s+");
      String scope = w.length > 1 ? w[0] : "compile";
      String[] c = w[w.length - 1].split(":");
      roots.add(new String[]{scope, c[0], c[1], c[2]});
    }
    Map<String,String> sel = new HashMap<>();   // version chosen for each group:artifact
    Map<String,String> used = new HashMap<>();  // version walked in the last round
    Map<String,String> scopeOf = new HashMap<>();
    List<String> order = new ArrayList<>();
    for (int round = 1; round <= 20; round++) {
      // walk the graph from the roots with the versions chosen so far, collecting every request
      Map<String,String> want = new HashMap<>();
      Map<String,String> constraints = new HashMap<>(); // they raise a version only of a module in the graph
      used.clear(); scopeOf.clear(); order.clear();
      Deque<String> queue = new ArrayDeque<>();
      for (String[] r : roots) {
        String k = r[1] + ":" + r[2];
        want.merge(k, r[3], (x, y) -> cmp(x, y) >= 0 ? x : y);
        if (!scopeOf.containsKey(k) || r[0].equals("compile")) scopeOf.put(k, r[0]);
        if (!order.contains(k)) { order.add(k); queue.add(k); }
      }
      while (!queue.isEmpty()) {
        List<String> level = new ArrayList<>(new LinkedHashSet<>(queue)); queue.clear();
        List<String[]> gav = new ArrayList<>();
        for (String k : level) {
          used.putIfAbsent(k, sel.getOrDefault(k, want.get(k)));
          String[] ga = k.split(":"); gav.add(new String[]{ga[0], ga[1], used.get(k)});
        }
        fetch(gav);
        for (String k : level) {
          String[] ga = k.split(":");
          Model m = model(ga[0], ga[1], used.get(k));
          m.constraints.forEach((ck, cv) -> constraints.merge(ck, cv, (x, y) -> cmp(x, y) >= 0 ? x : y));
          for (Dep d : m.deps) {
            if (d.optional() || !(d.scope().equals("compile") || d.scope().equals("runtime"))) continue;
            if (d.v() == null) { System.err.println("no version for " + d + " in " + k); continue; }
            String dk = d.g() + ":" + d.a();
            want.merge(dk, plain(d.v()), (x, y) -> cmp(x, y) >= 0 ? x : y);
            String s = scopeOf.get(k);
            if (!scopeOf.containsKey(dk)) { scopeOf.put(dk, s); order.add(dk); queue.add(dk); }
            else if (s.equals("compile") && !scopeOf.get(dk).equals("compile")) { scopeOf.put(dk, s); queue.add(dk); }
          }
        }
      }
      List<String[]> raised = new ArrayList<>();
      for (String k : order)
        if (constraints.containsKey(k) && cmp(constraints.get(k), want.get(k)) > 0) {
          String[] ga = k.split(":"); raised.add(new String[]{ga[0], ga[1], constraints.get(k)}); }
      fetch(raised);
      // a constraint may name a version that the registry does not serve: that is reported below like the
      // others, not skipped, since an unaligned group (collection-ktx 1.2.0 beside collection-jvm 1.4.4)
      // breaks at run time with NoSuchMethodError
      for (String[] r : raised) want.put(r[0] + ":" + r[1], r[2]);
      boolean stable = true;
      for (String k : order) if (!want.get(k).equals(used.get(k))) stable = false;
      sel = want;
      System.err.println("round " + round + ": " + order.size() + " modules" + (stable ? " (stable)" : ""));
      if (stable) break;
    }
    List<String> bad = new ArrayList<>();
    for (String k : order) if (unavailable.contains(k + ":" + sel.get(k))) bad.add(k + ":" + sel.get(k));
    if (!bad.isEmpty()) {
      System.err.println("The registry serves no POM for these selected versions; pick other versions in the deps file:");
      bad.forEach(b -> System.err.println("  " + b));
      System.exit(1);
    }
    StringBuilder out = new StringBuilder();
    int aars = 0;
    for (String k : order) {
      String[] ga = k.split(":");
      Model m = model(ga[0], ga[1], sel.get(k));
      String type = m.packaging.equals("aar") ? "aar" : m.packaging.equals("pom") ? "pom" : null;
      if ("aar".equals(type)) aars++;
      out.append("    <dependency><groupId>").append(ga[0]).append("</groupId><artifactId>").append(ga[1])
         .append("</artifactId><version>").append(sel.get(k)).append("</version>")
         .append(type == null ? "" : "<type>" + type + "</type>")
         .append(scopeOf.get(k).equals("compile") ? "" : "<scope>" + scopeOf.get(k) + "</scope>")
         .append("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n");
    }
    String text = Files.readString(pom);
    String begin = "<!-- BEGIN generated by tools/AarDeps.java -->", end = "<!-- END generated by tools/AarDeps.java -->";
    int b = text.indexOf(begin), e = text.indexOf(end);
    if (b < 0 || e < 0) throw new IllegalStateException("markers not found in " + pom);
    text = text.substring(0, b + begin.length()) + "\n" + out + "    " + text.substring(e);
    Files.writeString(pom, text);
    System.err.println("wrote " + order.size() + " dependencies (" + aars + " AARs) into " + pom);
  }
}
