/*
 * Emits the inline style and the JavaScript helpers that the admin pages embed; each instance
 * method wraps one function set in a script element through script() and prints it to out, while
 * the two static getters return the same markup as a string. The functions call one another in the
 * browser: executeCreateDir uses stripLeadingTrailingWhitespace and validName, and deleteGroup,
 * deleteUser and actionSubmit use confirmDelete, so those helpers must be written into the same
 * page. The scripts also expect forms named theForm, theForm2, adduserForm and toolbar.
 */
package unnamed;

import java.io.PrintWriter;

/**
 * Writes the style and the JavaScript functions that the admin pages call.
 */
public class ScriptWriter {

  /**
   * Only the instance write methods print here; getToggleScript and getToolbarScript build their
   * strings without it.
   */
  PrintWriter out;

  /**
   * Constructor for ScriptWriter; out may be null when nothing is written.
   */
  public ScriptWriter(PrintWriter out) {
    this.out = out;
  }

  /**
   * The body goes in unescaped; every body here ends in a newline, which puts the closing tag on a
   * line of its own.
   */
  private static String script(String body) {
    return "<script type=\"text/javascript\">\n" + body + "</script>";
  }

  private void write(String body) {
    out.println(script(body));
  }

  public void writeStyleScript() {
    out.println("<style type=\"text/css\">\n"
      + "a.q { text-decoration:none; color:#0000cc; }\n"
      + "a.q:hover { text-decoration:underline; }\n"
      + "</style>");
  }

  /**
   * Taking the larger of the two lastIndexOf results handles either separator, e.g. C:\docs\q1.xml
   * gives q1.xml; with no separator, -1 + 1 = 0 keeps the whole value. The Java literal with four
   * backslashes reaches JavaScript as a one-backslash string.
   */
  public void writeMoveFileNameScript() {
    write("function moveFileName(field) {\n"
      + "  var v = field.value;\n"
      + "  if (v) document.theForm.fileName.value =\n"
      + "    v.substring(Math.max(v.lastIndexOf('/'), v.lastIndexOf('\\\\')) + 1);\n"
      + "}\n");
  }

  /**
   * Trimming first makes an all-space name empty, so validName refuses it; the form is submitted
   * only after the check passes.
   */
  public void writeCreateDirScript() {
    write("function executeCreateDir() {\n"
      + "  var f = document.theForm2;\n"
      + "  stripLeadingTrailingWhitespace(f.cdname);\n"
      + "  if (!validName(f.cdname.value)) {\n"
      + "    alert('Please enter a folder name without / \\\\ : * ? \" < > |');\n"
      + "    return;\n"
      + "  }\n"
      + "  f.submit();\n"
      + "}\n");
  }

  public void writeConfirmDeleteScript() {
    write("function confirmDelete(name) {\n"
      + "  return confirm('Delete ' + name + '?');\n"
      + "}\n");
  }

  public void writeWhitespaceScript() {
    write("function stripLeadingTrailingWhitespace(field) {\n"
      + "  field.value = field.value.replace(/^\\s+|\\s+$/g, '');\n"
      + "}\n");
  }

  /**
   * Refuses the empty string and each of the nine characters the executeCreateDir alert lists.
   */
  public void writeValidNameScript() {
    write("function validName(name) {\n"
      + "  return name != '' && !/[\\/\\\\:*?\"<>|]/.test(name);\n"
      + "}\n");
  }

  /**
   * The id is URL-encoded so quotes or ampersands in it survive in the query; navigation happens
   * only when confirmDelete returns true.
   */
  public void writeGroupScript() {
    write("function deleteGroup(id) {\n"
      + "  if (confirmDelete(id))\n"
      + "    location = 'xmlacl.jsp?page=Groups&action=deleteGroup&groupid=' + encodeURIComponent(id);\n"
      + "}\n"
      + "function addGroup(url) {\n"
      + "  location = url;\n"
      + "}\n");
  }

  /**
   * The password is required only when the form's action contains action=addUser, so a form
   * posting any other action may leave it blank.
   */
  public void writeVerifyScript() {
    write("function verify() {\n"
      + "  var f = document.adduserForm;\n"
      + "  if (f.LOGINID.value == '') {\n"
      + "    alert('Please enter a User ID.');\n"
      + "    return;\n"
      + "  }\n"
      + "  if (f.getAttribute('action').indexOf('action=addUser') >= 0 && f.PASSWORD.value == '') {\n"
      + "    alert('Please enter a Password.');\n"
      + "    return;\n"
      + "  }\n"
      + "  f.submit();\n"
      + "}\n");
  }

  public void writeUserScript() {
    write("function deleteUser(id) {\n"
      + "  if (confirmDelete(id))\n"
      + "    location = 'xmlacl.jsp?page=Users&action=deleteUser&userid=' + encodeURIComponent(id);\n"
      + "}\n"
      + "function addUser(url) {\n"
      + "  location = url;\n"
      + "}\n");
  }

  /**
   * Stores 1 for a folder or 2 for a file in the toolbar's filetype field, which actionSubmit
   * reads back after calling the entry's onclick.
   */
  public static String getToggleScript() {
    return script("function togglefolder() {\n"
      + "  document.toolbar.filetype.value = 1;\n"
      + "}\n"
      + "function togglefile() {\n"
      + "  document.toolbar.filetype.value = 2;\n"
      + "}\n");
  }

  /*
   * actionSubmit(action, page): runs a Browse toolbar button on the checked
   * entry; delete posts the toolbar form, the others open page with a query.
   */
  public static String getToolbarScript() {
    // A single radio button has no length, so fname is wrapped in an array; the last checked one
    // wins. Search works for both kinds and adds filename only for a file; every action other than
    // delete and search needs a file. For edit, the back link splits dpath at its last slash:
    // /reports/2024 gives dirPath=/reports and name=2024, and / gives dirPath=/ with no name.
    return script("function actionSubmit(action, page) {\n"
      + "  var f = document.toolbar, r = f.fname, sel = null, i, url;\n"
      + "  var enc = encodeURIComponent, dpath = f.dpath.value;\n"
      + "  var views = { save: 'saveFile', xmldoc: 'showFile', worddoc: 'showFileRTF',\n"
      + "    textdoc: 'showFileTEXT', pdfdoc: 'showFilePDF&format=pdf' };\n"
      + "  if (r && r.length == null) r = [r];\n"
      + "  for (i = 0; r && i < r.length; i++)\n"
      + "    if (r[i].checked) sel = r[i];\n"
      + "  if (sel == null) {\n"
      + "    alert('Please select a file or folder first.');\n"
      + "    return;\n"
      + "  }\n"
      + "  sel.onclick(); // sets filetype\n"
      + "  var name = sel.value, file = f.filetype.value == '2';\n"
      + "  if (action == 'delete') {\n"
      + "    if (confirmDelete(name)) {\n"
      + "      f.action.value = action;\n"
      + "      f.submit();\n"
      + "    }\n"
      + "    return;\n"
      + "  }\n"
      + "  if (action == 'search') {\n"
      + "    location = page + '?page=Search&folder=' + enc(dpath) + (file ? '&filename=' + enc(name) : '');\n"
      + "    return;\n"
      + "  }\n"
      + "  if (!file) {\n"
      + "    alert('Please select a file.');\n"
      + "    return;\n"
      + "  }\n"
      + "  if (action == 'edit') {\n"
      + "    i = dpath.lastIndexOf('/');\n"
      + "    var back = 'page=Browse&dirPath=' + (i > 0 ? enc(dpath.substring(0, i)) : '/')\n"
      + "      + (i < dpath.length - 1 ? '&name=' + enc(dpath.substring(i + 1)) : '');\n"
      + "    url = 'editFile&editname=' + enc(name) + '&dirPath=' + enc(dpath) + '&uri=' + enc(back);\n"
      + "  } else {\n"
      + "    url = views[action] + '&name=' + enc(name) + '&dirPath=' + enc(dpath);\n"
      + "  }\n"
      + "  location = page + '?page=Transform&action=' + url;\n"
      + "}\n");
  }

}
