/*
 * Builds the markup of one HTML form as a string. The static construct* methods return the markup
 * for a single input, text area, text field or label. Each instance add* method appends markup to
 * an internal buffer in the order it is called. construct() then wraps that buffer in a FORM
 * element, whose attributes come from the three-argument constructor. Values are inserted into the
 * markup exactly as given.
 */
package com.ibm.osg.smfadmin;

public final class HTMLForm {
    // form methods
    public static final String POST = "POST";

    public static final String GET = "GET";

    /**
     * True only when the no-argument constructor is used; construct() then writes a bare <FORM>
     * and never reads method, URI or target, which stay null.
     */
    private boolean isEmptyForm = false;

    private String method;

    private String URI;

    private String target;

    /**
     * Size tags for addPlainText; NONE, or any value other than 1 to 4, falls to the default
     * branch and leaves the text unwrapped.
     */
    public static final int BOLD = 1;

    public static final int H3 = 2;

    public static final int H4 = 3;

    public static final int PARAGRAPH = 4;

    public static final int NONE = 0;

    /**
     * Collects element markup in call order; nothing ever clears it, so each later construct()
     * call repeats earlier content.
     */
    private StringBuffer inputbuf;

    HTMLForm(String method, String URI, String target) {
        this.method = method;
        this.URI = URI;
        this.target = target;
        this.inputbuf = new StringBuffer();
    }

    HTMLForm() {
        this.isEmptyForm = true;
        this.inputbuf = new StringBuffer();
    }

    // construct input and append it to inputbuf
    public void addInput(String type, String name, String value, String title, boolean disabled) {
        // Shares constructInput with callers that want the string without a form, so both paths
        // emit identical markup.
        inputbuf.append(constructInput(type, name, value, title, disabled));
    }

    // construct a string of input
    public static String constructInput(String type, String name, String value, String title,
            boolean disabled) {
        // The name is written as both name and id, so a label whose for matches that name points
        // at this element. Example: ("submit", "go", "Go", "Go", false) gives <input type="submit"
        // name="go" id="go" value="Go" title="Go">.
        return (new StringBuffer()).append("<input type=\"").append(type).append("\" name=\"")
                .append(name).append("\" id=\"").append(name).append("\" value=\"").append(value)
                .append("\" title=\"").append(title).append("\"").append(disabled ? " disabled" : "")
                .append(">").toString();
    }

    // construct textarea and append it to inputbuf
    public void addTextArea(String rows, String cols, String name, boolean readonly, String content,
            String summary) {
        inputbuf.append(constructTextArea(rows, cols, name, readonly, content, summary));
    }

    // construct a string of textarea
    public static String constructTextArea(String rows, String cols, String name,
            boolean isreadonly, String content, String title) {
        // The readonly flag decides whether the opening tag ends in "readonly>" or just ">", and
        // the content sits between the tags.
        return (new StringBuffer()).append("<TEXTAREA rows=\"").append(rows).append("\" cols=\"")
                .append(cols).append("\" name=\"").append(name).append("\" id=\"").append(name)
                .append("\" title=\"").append(title).append("\" ")
                .append(isreadonly ? "readonly>" : ">").append(content).append("</TEXTAREA>")
                .toString();
    }

    // construct text and append it to inputbuf
    public void addText(String name, String size, String value, String title) {
        inputbuf.append(constructText(name, size, value, title));
    }

    // construct a string of text input
    public static String constructText(String name, String size, String value, String title) {
        // The type is fixed to text, and name is reused as id as in constructInput.
        return (new StringBuffer()).append("<INPUT type=\"text\" name=\"").append(name).append(
                "\" id=\"").append(name).append("\" size=\"").append(size).append("\" value=\"")
                .append(value).append("\" title=\"").append(title).append("\">").toString();
    }

    // construct table and append it to inputbuf
    public void addTable(HTMLTable table) {
        // The table is rendered at the moment of the call, so rows added to it afterwards do not
        // reach this form.
        inputbuf.append(table.construct());
    }

    // construct select tag and append it to inputbuf
    public void addSelect(HTMLSelect select) {
        inputbuf.append(select.construct());
    }

    // construct <br> tag and append it to inputbuf
    public void addBreak(int lines) {
        // A count of zero or less appends nothing.
        for (int i = 0; i < lines; i++) {
            inputbuf.append("<BR>");
        }
    }

    // construct text tag and append it to inputbuf
    public void addPlainText(String text, int sizeTag) {
        // Example: addPlainText("Hi", H3) appends <H3>Hi</H3>, while addPlainText("Hi", NONE)
        // appends just Hi.
        switch (sizeTag) {
        case HTMLForm.BOLD:
            inputbuf.append((new StringBuffer()).append("<B>").append(text).append("</B>")
                    .toString());
            break;
        case HTMLForm.H3:
            inputbuf.append((new StringBuffer()).append("<H3>").append(text).append("</H3>")
                    .toString());
            break;
        case HTMLForm.H4:
            inputbuf.append((new StringBuffer()).append("<H4>").append(text).append("</H4>")
                    .toString());
            break;
        case HTMLForm.PARAGRAPH:
            inputbuf.append((new StringBuffer()).append("<P>").append(text).append("</P>")
                    .toString());
            break;
        default:
            inputbuf.append(text);
            break;
        }
    }

    // construct <label> tag and append it to inputbuf
    public void addLabel(String label, String forTag, boolean bold) {
        inputbuf.append(constructLabel(label, forTag, bold));
    }

    // construct a string of label
    public static String constructLabel(String label, String forTag, boolean bold) {
        // Bold labels get the text wrapped in <B> inside the LABEL element, e.g. ("Name", "n",
        // true) gives <LABEL for="n"><B>Name</B></LABEL>.
        return (new StringBuffer()).append("<LABEL for=\"").append(forTag).append("\">").append(
                bold ? (new StringBuffer()).append("<B>").append(label).append("</B>").toString()
                        : label).append("</LABEL>").toString();
    }

    public String construct() {
        StringBuffer sb = new StringBuffer();
        // Only a form from the three-argument constructor carries target, method and action
        // attributes.
        if (!isEmptyForm) {
            sb.append((new StringBuffer()).append("<FORM target=\"").append(target).append(
                    "\" method=\"").append(method).append("\" action=\"").append(URI).append("\">")
                    .toString());
        } else {
            sb.append("<FORM>");
        }
        sb.append(inputbuf.toString());
        sb.append("</FORM>");
        return sb.toString();
    }
}
