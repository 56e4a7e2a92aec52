// Prepares the app's own sources and resources for the build, as Android's build does. Run by
// exec-maven-plugin in generate-sources, before tools/AarPrep.java; JDK only.
//  1. copies src/main/java into target/generated-sources/app, leaving out the files and folders that
//     the README lists under "Not yet built" and "Left out" (lines "- `src/main/java/...`");
//  2. copies src/main/res into target/app-res, unwrapping data-binding layouts (<layout> roots) the
//     way the data-binding compiler does: <data> and @{...} expressions dropped, the root view tagged
//     "layout/<name>_0";
//  3. writes a binding class per layout into target/generated-sources/bindings, package
//     com.talsano.shortcut.databinding: a ViewBinding for a plain layout, an abstract
//     ViewDataBinding plus its Impl for a data-binding one, and the root
//     androidx.databinding.DataBinderMapperImpl that DataBindingUtil loads, and the app's
//     androidx.databinding.DataBindingComponent.
// Usage: java tools/GenSources.java <basedir>
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Copies the sources minus the README's exclusions, then copies res while layout() rewrites each
 * layout file and returns a Layout record of its views with ids, then writes one binding class per
 * record plus the two androidx.databinding files. Every output tree is deleted first, so each run
 * starts from an empty target. writeBinding gets the whole layout map so that an <include> field
 * is emitted only when the included layout is known. Records are keyed by file name, so a layout
 * from a qualified folder is used only when no plain layout folder holds one of that name.
 */
public class GenSources {
  static final String ANDROID = "http://schemas.android.com/apk/res/android";
  static final String PKG = "com.talsano.shortcut.databinding";
  /**
   * The class that generated findViewById and inflate calls take ids and layouts from.
   */
  static final String R = "com.magicwidget.themepack.iconchanger.allfree.R";

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
    List<String> out = excluded(base.resolve("README.md"));
    Path src = base.resolve("src/main/java"), app = target.resolve("generated-sources/app");
    // Files.copy below is called without REPLACE_EXISTING and would fail on a leftover file, so
    // the tree is cleared first.
    deleteTree(app);
    try (Stream<Path> files = Files.walk(src)) {
      for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
        String rel = base.relativize(f).toString().replace('\\', '/');
        // An entry ending in "/" excludes everything below that folder; any other must equal the
        // path relative to base exactly.
        if (out.stream().anyMatch(e -> rel.equals(e) || e.endsWith("/") && rel.startsWith(e))) continue;
        Path to = app.resolve(src.relativize(f));
        Files.createDirectories(to.getParent());
        Files.copy(f, to);
      }
    }
    Path res = base.resolve("src/main/res"), appRes = target.resolve("app-res");
    Path bindings = target.resolve("generated-sources/bindings");
    deleteTree(appRes);
    deleteTree(bindings);
    if (!Files.isDirectory(res)) return;
    Map<String, Layout> layouts = new TreeMap<>();
    try (Stream<Path> files = Files.walk(res)) {
      for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path to = appRes.resolve(res.relativize(f));
        Files.createDirectories(to.getParent());
        String dir = f.getParent().getFileName().toString();
        if (dir.startsWith("layout") && f.toString().endsWith(".xml")) {
          Layout l = layout(f, to);
          // A plain layout folder always replaces an entry; a qualified one such as layout-land
          // only fills a name not yet seen, whatever order the walk takes. Every variant is still
          // written to app-res.
          if (dir.equals("layout") || !layouts.containsKey(l.name)) layouts.put(l.name, l);
        } else {
          Files.copy(f, to);
        }
      }
    }
    Path pkg = bindings.resolve(PKG.replace('.', '/'));
    Files.createDirectories(pkg);
    for (Layout l : layouts.values()) writeBinding(l, layouts, pkg);
    // The root mapper adds the app's own mapper only if that source survived the README
    // exclusions.
    boolean mapper = Files.exists(app.resolve("com/talsano/shortcut/DataBinderMapperImpl.java"));
    Path root = bindings.resolve("androidx/databinding/DataBinderMapperImpl.java");
    Files.createDirectories(root.getParent());
    Files.writeString(root, "package androidx.databinding;\n\n"
        + "public class DataBinderMapperImpl extends MergedDataBinderMapper {\n"
        + "  DataBinderMapperImpl() {\n"
        + (mapper ? "    addMapper(new com.talsano.shortcut.DataBinderMapperImpl());\n" : "")
        + "  }\n}\n");
    // the interface the data-binding compiler writes into every app with <layout> layouts; no binding
    // adapters are declared, so it has no members
    Files.writeString(root.resolveSibling("DataBindingComponent.java"),
        "package androidx.databinding;\n\npublic interface DataBindingComponent {\n}\n");
  }

  // "- `src/main/java/x/Y.kt` ..." lines of the README's "Not yet built" and "Left out" sections
  static List<String> excluded(Path readme) throws IOException {
    List<String> out = new ArrayList<>();
    if (!Files.exists(readme)) return out;
    boolean in = false;
    Pattern item = Pattern.compile("^- `(src/main/java/[^`]*)`");
    for (String line : Files.readAllLines(readme)) {
      // BUILD_ALL=1 builds the files not yet built too (to see what they still lack); never the left-out ones
      if (line.startsWith("## ")) in = line.startsWith("## Not yet built") && System.getenv("BUILD_ALL") == null || line.startsWith("## Left out");
      Matcher m = item.matcher(line);
      if (in && m.find()) out.add(m.group(1));
    }
    return out;
  }

  /**
   * When include is true, type holds the included layout's name, not a class.
   */
  record View(String field, String type, String id, boolean include) {}
  /**
   * rootType is the Java type of the layout root, or android.view.View for a <merge> root.
   */
  record Layout(String name, boolean data, String rootType, List<View> views) {}

  static Layout layout(Path f, Path to) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(f.toFile());
    String name = f.getFileName().toString().replaceFirst("\\.xml$", "");
    Element root = doc.getDocumentElement();
    boolean data = root.getTagName().equals("layout");
    if (data) {
      Element view = null;
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element e && !e.getTagName().equals("data")) { view = e; break; }
      NamedNodeMap attrs = root.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr a = (Attr) attrs.item(i);
        // The xmlns declarations move onto the new root so prefixes still resolve once <layout> is
        // gone.
        if (a.getName().startsWith("xmlns")) view.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
      }
      doc.replaceChild(view, root);
      root = view;
      dropExpressions(root);
      // Example: activity_main.xml gets android:tag="layout/activity_main_0".
      root.setAttributeNS(ANDROID, "android:tag", "layout/" + name + "_0");
      var t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
      // Only data-binding layouts are rewritten through the DOM; plain ones are copied byte for
      // byte.
      t.transform(new DOMSource(doc), new StreamResult(to.toFile()));
    } else {
      Files.copy(f, to);
    }
    List<View> views = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    collect(root, views, seen);
    return new Layout(name, data, root.getTagName().equals("merge") ? "android.view.View" : type(root.getTagName()), views);
  }

  static void dropExpressions(Element e) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      // Walks backwards because the attribute map is live and shrinks as expression attributes are
      // removed.
      if (a.getValue().startsWith("@{") || a.getValue().startsWith("@={")) e.removeAttributeNode(a);
    }
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) dropExpressions(c);
  }

  static void collect(Element e, List<View> views, Set<String> seen) {
    String id = e.getAttributeNS(ANDROID, "id");
    Matcher m = Pattern.compile("^@\\+?id/(\\w+)$").matcher(id);
    // Only "@id/x" and "@+id/x" match, and only the first element with a given id yields a field;
    // fragment and requestFocus yield none but still claim the id.
    if (m.find() && seen.add(m.group(1))) {
      if (e.getTagName().equals("include")) {
        String layout = e.getAttribute("layout").replaceFirst("^@layout/", "");
        views.add(new View(field(m.group(1)), layout, m.group(1), true));
      } else if (!e.getTagName().equals("fragment") && !e.getTagName().equals("requestFocus")) {
        views.add(new View(field(m.group(1)), type(e.getTagName()), m.group(1), false));
      }
    }
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) collect(c, views, seen);
  }

  static String type(String tag) {
    // Example: "TextView" gives android.widget.TextView, "com.x.MyView" stays as it is, and
    // lowercase "view" gives android.view.View.
    if (tag.equals("view")) return "android.view.View";
    if (tag.contains(".")) return tag;
    if (Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(tag)) return "android.view." + tag;
    if (tag.equals("WebView")) return "android.webkit.WebView";
    return "android.widget." + tag;
  }

  /**
   * Underscores are dropped and the next character is uppercased: "btn_ok" with upper false gives
   * "btnOk", "activity_main" with upper true gives "ActivityMain".
   */
  static String camel(String s, boolean upper) {
    StringBuilder b = new StringBuilder();
    boolean up = upper;
    for (char c : s.toCharArray()) {
      if (c == '_') { up = true; continue; }
      b.append(up ? Character.toUpperCase(c) : c);
      up = false;
    }
    return b.toString();
  }

  static String field(String id) { return camel(id, false); }

  static String cls(String layout) { return camel(layout, true) + "Binding"; }

  static void writeBinding(Layout l, Map<String, Layout> all, Path pkg) throws IOException {
    String c = cls(l.name);
    StringBuilder b = new StringBuilder("// Generated by tools/GenSources.java from res/layout/" + l.name + ".xml\n");
    b.append("package ").append(PKG).append(";\n\n");
    b.append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n\n");
    StringBuilder fields = new StringBuilder(), assign = new StringBuilder();
    for (View v : l.views) {
      if (v.include) {
        // An include whose layout is not in the map gets no field.
        if (!all.containsKey(v.type)) continue;
        String t = cls(v.type);
        fields.append("  public final ").append(t).append(' ').append(v.field).append(";\n");
        assign.append("    View ").append(v.field).append("View = root.findViewById(").append(R).append(".id.").append(v.id).append(");\n");
        // A missing included view leaves the field null instead of calling bind.
        assign.append("    this.").append(v.field).append(" = ").append(v.field).append("View == null ? null : ")
            .append(t).append(".bind(").append(v.field).append("View);\n");
      } else {
        fields.append("  public final ").append(v.type).append(' ').append(v.field).append(";\n");
        // An include's id replaces its layout root's id: the root's own field is then the root.
        String orRoot = v == l.views.get(0) && v.type.equals(l.rootType) ? " != null ? root.findViewById(" + R + ".id." + v.id + ") : (" + v.type + ") root" : "";
        assign.append("    this.").append(v.field).append(" = root.findViewById(").append(R).append(".id.").append(v.id).append(")").append(orRoot).append(";\n");
      }
    }
    // The layout is always inflated unattached and added to parent afterwards when attachToParent
    // is true; the one-argument form passes a null parent.
    String inflate = "  public static " + c + " inflate(LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n"
        + "  public static " + c + " inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n"
        + "    View root = inflater.inflate(" + R + ".layout." + l.name + ", parent, false);\n"
        + "    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n";
    if (l.data) {
      b.append("public abstract class ").append(c).append(" extends androidx.databinding.ViewDataBinding {\n").append(fields).append('\n');
      // The final argument 0 declares no local observable fields, as all expressions were dropped.
      b.append("  protected ").append(c).append("(Object component, View root) {\n    super(component, root, 0);\n").append(assign).append("  }\n\n");
      b.append(inflate);
      // bind always builds the Impl with the default component from DataBindingUtil.
      b.append("  public static ").append(c).append(" bind(View root) {\n    return new ").append(c)
          .append("Impl(androidx.databinding.DataBindingUtil.getDefaultComponent(), root);\n  }\n}\n");
      Files.writeString(pkg.resolve(c + ".java"), b.toString());
      String impl = "// Generated by tools/GenSources.java from res/layout/" + l.name + ".xml\n"
          + "package " + PKG + ";\n\n"
          + "public class " + c + "Impl extends " + c + " {\n"
          + "  public " + c + "Impl(androidx.databinding.DataBindingComponent component, android.view.View root) {\n"
          + "    super(component, root);\n    root.setTag(null);\n    setRootTag(root);\n  }\n\n"
          + "  @Override public void invalidateAll() {}\n\n"
          + "  @Override public boolean hasPendingBindings() { return false; }\n\n"
          + "  @Override public boolean setVariable(int variableId, Object variable) { return false; }\n\n"
          + "  @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }\n\n"
          + "  @Override protected void executeBindings() {}\n}\n";
      Files.writeString(pkg.resolve(c + "Impl.java"), impl);
    } else {
      b.append("public final class ").append(c).append(" implements androidx.viewbinding.ViewBinding {\n");
      b.append("  private final ").append(l.rootType).append(" rootView;\n").append(fields).append('\n');
      b.append("  private ").append(c).append("(").append(l.rootType).append(" root) {\n    this.rootView = root;\n").append(assign).append("  }\n\n");
      b.append("  @Override\n  public ").append(l.rootType).append(" getRoot() {\n    return rootView;\n  }\n\n");
      b.append(inflate);
      // bind casts the given view to the layout's root type.
      b.append("  public static ").append(c).append(" bind(View root) {\n    return new ").append(c).append("((")
          .append(l.rootType).append(") root);\n  }\n}\n");
      Files.writeString(pkg.resolve(c + ".java"), b.toString());
    }
  }

  static void deleteTree(Path d) throws IOException {
    // Returns quietly on a first run, when main asks to clear folders that don't exist yet.
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
