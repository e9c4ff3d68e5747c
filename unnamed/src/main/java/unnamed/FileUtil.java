package unnamed;

import java.io.File;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Small helpers of the pages: the path links, text replacement, and removing
 * a folder from disk.
 */
public class FileUtil {

  public static String buildBreadcrumb(String path, String page) {
    return buildBreadcrumb(path, page, "");
  }

  /**
   * The path as links, one a folder, each to the page with the folder's
   * dirPath and name, the extra query appended.
   */
  public static String buildBreadcrumb(String path, String page, String query) {
    StringBuffer sb = new StringBuffer();
    sb.append(link(page, "/", null, query, "Home"));
    String parent = "/";
    StringTokenizer toker = new StringTokenizer(path == null ? "" : path, "/");
    while (toker.hasMoreTokens()) {
      String name = toker.nextToken();
      sb.append(" / ").append(link(page, parent, name, query, name));
      parent = (parent.equals("/") ? "" : parent) + "/" + name;
    }
    return sb.toString();
  }

  private static String link(String page, String dirPath, String name, String query, String text) {
    return "<a href=\"xmlacl.jsp?page=" + page + "&action=showFolder&dirPath=" + URLEncoder.encode(dirPath)
        + (name == null ? "" : "&name=" + URLEncoder.encode(name)) + (query == null ? "" : query)
        + "\">" + AclRequestHandler.escapeHtml(text) + "</a>";
  }

  public static String replaceAll(String text, String from, String to) {
    return (text == null) ? "" : text.replace(from, to);
  }

  public static void deleteFolder(String path) {
    delete(new File(path));
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    file.delete();
  }
}
