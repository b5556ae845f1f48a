/*
 * Serves the administration web page for an OSGi UserAdmin service. A GET request renders one of
 * four pages: the role list, the create-user form, the create-group form, or a role's detail page.
 * A POST request applies the submitted change and then usually redirects back to a GET page.
 * Static vectors of user and group names are updated by roleChanged events and read by every page.
 * A create form's pending data stays in the HTTP session between round trips until the role is
 * created or the form is cancelled: the name, the prefixed properties, and the basic and required
 * member lists. Both doGet and doPost run their work inside AccessController.doPrivileged.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;

public class UserAdmn extends HttpServlet implements UserAdminListener {

	/**
	 * Group names known to this page. The vector is static, so every instance of the servlet
	 * shares it; it changes only through groupSSC in roleChanged.
	 */
	public static Vector groupRole = new Vector(1);
	/**
	 * User names, shared the same way as groupRole. Roles of type Role.ROLE, such as user.anyone,
	 * are never added here, so pages that list them handle user.anyone on its own.
	 */
	public static Vector userRole = new Vector(1);
	/**
	 * Both Sorters wrap the vector they are built on. roleChanged adds and removes names through
	 * them, and the rest of the class reads the vectors directly.
	 */
	public static Sorter userSSC = new Sorter(userRole);
	public static Sorter groupSSC = new Sorter(groupRole);

	SMFAdminBundle adminBundle;
	/**
	 * Copied from the bundle when the servlet is constructed; the methods shown here do not read
	 * it.
	 */
	BundleContext bc = null;
	/**
	 * Set from the request at the start of each doGet and doPost. It is passed to every
	 * Utils.i18nConvert call made while that request is handled.
	 */
	private String encoding = null;

	/**
	 * Needs the bundle object because every page reads adminBundle.userAdmin. That reference is
	 * null while no UserAdmin service is available.
	 */
	public UserAdmn(SMFAdminBundle obj) {
		adminBundle = obj;
		bc = adminBundle.bc;
	}

	public void doGet(final HttpServletRequest req,
			final HttpServletResponse res) throws java.io.IOException,
			javax.servlet.ServletException {
		// The character encoding is captured before any parameter is converted. The response is
		// always declared as UTF-8, whatever the request encoding.
		encoding = req.getCharacterEncoding();
		res.setContentType("text/html;charset=utf-8");
		final HttpSession session = req.getSession();

		// Runs once per session. The "FirstTime" marker stops these holders from being created
		// again, so later requests keep adding to the same objects. The two Hashtables hold
		// pending properties for a new user or group, and the two Vectors hold a new group's
		// pending basic and required members.
		if (session.getValue("FirstTime") == null) {
			session.putValue("FirstTime", "");
			session.putValue("userProps", new Hashtable(1));
			session.putValue("groupProps", new Hashtable(1));
			session.putValue("basicRole", new Vector(1));
			session.putValue("requiredRole", new Vector(1));
		}

		try {
			try {
				// processGet runs with this code's own permissions rather than the caller's.
				// doPrivileged wraps any checked exception in PrivilegedActionException.
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						processGet(req, res);
						return null;
					}
				});
			} catch (PrivilegedActionException pae) {
				// Unwrapping the exception lets the catch blocks below sort it by type.
				// IOException and ServletException reach the container unchanged; any other
				// exception is only logged, so the client gets whatever output was written before
				// the failure.
				throw pae.getException();
			}

		} catch (IOException ioe) {
			throw ioe;

		} catch (ServletException se) {
			throw se;

		} catch (Exception e) {
			SMFAdminBundle.logError("Exception in UserAdmin page", e);
		}
	}

	/**
	 * Picks the page from the query parameters, checked in this order: createuser, creategroup
	 * (with showprop choosing its properties view), showrole, and otherwise the role list. Each
	 * branch writes its own title, and every branch except the no-service one relies on the single
	 * closePage call at the end.
	 */
	private void processGet(HttpServletRequest req, HttpServletResponse res)
			throws java.io.IOException, javax.servlet.ServletException {

		Utils.setHeader(res);
		PrintWriter writer = res.getWriter();
		MessageFormat msgFormat = Utils.getMessageFormat(req, adminBundle);
		String administration = msgFormat.getString("ADMINISTRATION");
		String title = msgFormat.getString("USER_ADMIN");
		// Without a UserAdmin service nothing else can be shown. The page is closed here and the
		// method returns early, so the shared closePage at the end is not reached twice.
		if (adminBundle.userAdmin == null) {
			Utils.writeTitle(writer, "", title, msgFormat
					.getString("USER_ADMIN_NO_SERVICE"), administration,
					msgFormat);
			
		
			Utils.closePage(writer,msgFormat);
			return;
		}

		String createuser_check = req.getParameter("createuser");

		if (createuser_check != null)
			createUserGet(req, res, msgFormat);

		else
			// If Create new group
			if (req.getParameter("creategroup") != null)
				if (req.getParameter("showprop") != null) {
					createGroupGet(req, res, true, msgFormat);
				} else
					createGroupGet(req, res, false, msgFormat);

			// If show selected role details
			else if (req.getParameter("showrole") != null)
				showRoleGet(req, res, msgFormat);

			// main page
			else {
				String lable_name = msgFormat.getString("NAME");
				String lable_type = msgFormat.getString("TYPE");
				String lable_delete = msgFormat.getString("DELETE");
				String actionURL = Utils.constructURI(req, null);

				Utils.writeTitle(writer, "", title, msgFormat
						.getString("USER_ADMIN_ROLES"), administration,
						msgFormat);

				// The form posts back to the same URI with no extra parameters. processPost sees
				// none of its branch markers and handles it as a bulk delete of the checked roles.
				HTMLForm form = new HTMLForm("POST", res
						.encodeURL(actionURL), "");

				HTMLTable newTable = new HTMLTable(0, "non-data");

				String value1 = "<A href=\""
						+ res.encodeURL(Utils.constructURI(req,
								new String[] { "createuser=true" }))
						+ "\">"
						+ msgFormat.getString("USER_ADMIN_CREATE_NEWUSER")
						+ "</A>";
				String value2 = "<A href=\""
						+ res.encodeURL(Utils.constructURI(req,
								new String[] { "creategroup=true" }))
						+ "\">"
						+ msgFormat.getString("USER_ADMIN_CREATE_NEWGROUP")
						+ "</A> ";
				// The middle cell is a blank spacer. The same table object is added again below
				// the role table, so the two links appear both above and below it.
				String[] data = { value1, " ", value2 };
				newTable.createRow(data);
				form.addTable(newTable);
				form.addBreak(1);
				form.addInput("submit", "delete", lable_delete, lable_delete,
						false);
				form.addBreak(2);

				// Only the exact value "desc" selects descending order; a missing value or
				// anything else gives ascending.
				String sortOrder = req.getParameter("sort");
				boolean isDescending = false;

				String masterCheckBoxID = null;

				if (sortOrder != null && sortOrder.equals("desc"))
					isDescending = true;

				HTMLTable table = new HTMLTable(1, msgFormat
						.getString("USER_ADMIN_TABLE_SUMMARY"), "main");

				// Returns the id of the first checkbox in the table, or null if the table has no
				// rows. That id ties the "select" heading label to a checkbox.
				masterCheckBoxID = fillRoleTable(table, isDescending, req, res,
						msgFormat);

				String mastercheckbox_label = HTMLForm.constructLabel(
						msgFormat.getString("SELECT"), masterCheckBoxID, false);

				// The Type heading links to the opposite order. When the page is descending, the
				// link carries sort=asc and the image shows the descending arrow, and the other
				// way round.
				if (isDescending) {
					value2 = "<A href=\""
							+ res.encodeURL(Utils.constructURI(req,
									new String[] { "sort=asc" })) + "\">"
							+ lable_type + "</A> <img src=\"" + "/staticcontent"
							+ "/desc.gif\" alt=\""
							+ msgFormat.getString("DESCENDING") + "\">";
				} else {
					value2 = "<A href=\""
							+ res.encodeURL(Utils.constructURI(req,
									new String[] { "sort=desc" })) + "\">"
							+ lable_type + "</A> <img src=\"" + "/staticcontent"
							+ "/asc.gif\" alt=\""
							+ msgFormat.getString("ASCENDING") + "\">";
				}

				table.createHeading(new String[] { lable_name, value2,
						mastercheckbox_label });

				form.addTable(table);
				form.addBreak(1);
				form.addInput("submit", "delete", lable_delete, lable_delete,
						false);
				form.addBreak(2);
				form.addTable(newTable);
				writer.print(form.construct());

			}
		Utils.closePage(writer,msgFormat);
		return;
	}

	/**
	 * "Sorting" by type only changes the order of whole blocks. Descending gives users, then
	 * user.anyone, then groups; ascending gives groups, then user.anyone, then users. Within a
	 * block, names keep the order of the static vector. Each row holds an escaped link to the
	 * role's detail page, the localized type, and a checkbox named "check" followed by the role
	 * name.
	 */
	private String fillRoleTable(HTMLTable table, boolean isDescending,
			HttpServletRequest req, HttpServletResponse res,
			MessageFormat msgFormat) {
		String value1;
		String value2;
		String value3;
		String user = msgFormat.getString("USER_ADMIN_USER");
		String group = msgFormat.getString("USER_ADMIN_GROUP");
		String srole = msgFormat.getString("USER_ADMIN_ROLE");
		String deletion = msgFormat.getString("BUNDLE_TITLE_DELETION");

		String masterCheckBoxID = null;

		if (isDescending) {
			// building data for user

			int size = userRole.size();
			String name;
			for (int i = 0; i < size; i++) {
				name = (String) userRole.get(i);

				// The checkbox name carries the role name. For example, a role "alice" gets the
				// checkbox "checkalice", and processPost drops the first five characters to get
				// "alice" back.
				value1 = "check" + name;

				if (masterCheckBoxID == null)
					masterCheckBoxID = value1;

				// The name is URL-encoded for the query string and HTML-escaped for the link text,
				// so each context gets its own escaping.
				value2 = "<A href=\""
						+ res.encodeURL(Utils.constructURI(req, new String[] {
								"showrole",
								"rolename=" + URLEncoder.encode(name) }))
						+ "\">" + escapeHtml(name) + "</A>";

				value3 = HTMLForm.constructInput("checkbox", value1, value1,
						deletion, false);

				table.createRow(new String[] { value2, user, value3 });
			}
			// user.anyone is looked up live rather than read from the vectors, because roleChanged
			// only records USER and GROUP roles. Its checkbox gets true as the last argument,
			// where every other row gets false.
			if (adminBundle.userAdmin.getRole("user.anyone") != null) {
				value1 = "checkuser.anyone";

				if (masterCheckBoxID == null)
					masterCheckBoxID = value1;

				value2 = "<A href=\""
						+ res.encodeURL(Utils.constructURI(req, new String[] {
								"showrole", "rolename=user.anyone" }))
						+ "\"> user.anyone </A>";

				value3 = HTMLForm.constructInput("checkbox", value1, value1,
						deletion, true);

				table.createRow(new String[] { value2, srole, value3 });
			}

			// building data for group
			size = groupRole.size();

			for (int i = 0; i < size; i++) {
				name = (String) groupRole.get(i);

				value1 = "check" + name;

				if (masterCheckBoxID == null)
					masterCheckBoxID = value1;

				// This is the same row builder as for users, with the localized group label as the
				// type column.
				value2 = "<A href=\""
						+ res.encodeURL(Utils.constructURI(req, new String[] {
								"showrole",
								"rolename=" + URLEncoder.encode(name) }))
						+ "\">" + escapeHtml(name) + "</A>";

				value3 = HTMLForm.constructInput("checkbox", value1, value1,
						deletion, false);

				table.createRow(new String[] { value2, group, value3 });

			}

		} else {

			// building data for group
			int size = groupRole.size();
			String name;
			for (int i = 0; i < size; i++) {
				name = (String) groupRole.get(i);

				value1 = "check" + name;

				if (masterCheckBoxID == null)
					masterCheckBoxID = value1;

				value2 = "<A href=\""
						+ res.encodeURL(Utils.constructURI(req, new String[] {
								"showrole",
								"rolename=" + URLEncoder.encode(name) }))
						+ "\">" + escapeHtml(name) + "</A>";

				value3 = HTMLForm.constructInput("checkbox", value1, value1,
						deletion, false);

				table.createRow(new String[] { value2, group, value3 });
			}

			// In ascending order user.anyone sits between the group and user blocks, the reverse
			// of the descending layout.
			if (adminBundle.userAdmin.getRole("user.anyone") != null) {
				value1 = "checkuser.anyone";

				if (masterCheckBoxID == null)
					masterCheckBoxID = value1;

				value2 = "<A href=\""
						+ res.encodeURL(Utils.constructURI(req, new String[] {
								"showrole", "rolename=user.anyone" }))
						+ "\"> user.anyone </A>";

				value3 = HTMLForm.constructInput("checkbox", value1, value1,
						deletion, true);

				table.createRow(new String[] { value2, srole, value3 });
			}
			size = userRole.size();
			// building data for user
			for (int i = 0; i < size; i++) {
				name = (String) userRole.get(i);

				value1 = "check" + name;

				if (masterCheckBoxID == null)
					masterCheckBoxID = value1;

				value2 = "<A href=\""
						+ res.encodeURL(Utils.constructURI(req, new String[] {
								"showrole",
								"rolename=" + URLEncoder.encode(name) }))
						+ "\">" + escapeHtml(name) + "</A>";

				value3 = HTMLForm.constructInput("checkbox", value1, value1,
						deletion, false);

				table.createRow(new String[] { value2, user, value3 });

			}

		}

		// Null when no user, group or user.anyone row was written.
		return masterCheckBoxID;
	}

	/**
	 * Renders the new-user form. An optional msg parameter, URL-decoded and then HTML-escaped, is
	 * shown in the title area; it comes from createUserPost's redirect after a failed create. The
	 * name box is refilled from the session's "userName", so the typed name survives the
	 * add-property and remove-property round trips.
	 */
	private void createUserGet(HttpServletRequest req, HttpServletResponse res,
			MessageFormat msgFormat) throws java.io.IOException,
			javax.servlet.ServletException {

		PrintWriter writer = res.getWriter();
		HttpSession session = req.getSession();
		String title = msgFormat.getString("USER_ADMIN_CREATE_NEWUSER");
		String lable = msgFormat.getString("USER_ADMIN_USER_NAME");
		String actionURL = Utils.constructURI(req, null);

		// Read the message
		String msg = req.getParameter("msg");

		// A missing message becomes the empty string, so escapeHtml and writeTitle never receive
		// null.
		if (msg != null)
			msg = URLDecoder.decode(msg);
		else
			msg = "";

		if (Utils.isEmptyString(msg))
			msg = "";

		Utils.writeTitle(writer, escapeHtml(msg), title, title, msgFormat
				.getString("ADMINISTRATION"), msgFormat);

		HTMLForm form = new HTMLForm("POST", res.encodeURL(actionURL), "");

		// value of textbox userName
		String uName = (String) session.getValue("userName");

		HTMLTable table = new HTMLTable(0, "non-data");

		// The row holds the label, the name box, and the Create and Cancel buttons. createUserPost
		// tells the two buttons apart by the "create" and "cancel" parameter names.
		String[] data = {
				HTMLForm.constructLabel(lable, "txtusername", false),
				HTMLForm.constructText("txtusername", "20",
						(Utils.isEmptyString(uName)) ? "" : uName, lable),
				HTMLForm.constructInput("submit", "create", msgFormat
						.getString("USER_ADMIN_CREATE_USER"), msgFormat
						.getString("USER_ADMIN_CREATE_USER"), false),
				HTMLForm.constructInput("submit", "cancel", msgFormat
						.getString("USER_ADMIN_CANCEL"), msgFormat
						.getString("USER_ADMIN_CANCEL"), false) };

		table.createRow(data);

		form.addTable(table);
		form.addBreak(1);

		// props
		createPropertySection(form, (Hashtable) session.getValue("userProps"),
				msgFormat);
		createNewPropSection(form, false, msgFormat);
		// The hidden "createuser" field sends the POST to createUserPost. Without it, processPost
		// would treat the form as a bulk role delete.
		form.addInput("hidden", "createuser", "createuser", "Hidden", false);
		writer.write(form.construct());
	}

	/**
	 * Renders the new-group form. showProp chooses between the pending-properties view and the
	 * members view, and the members view is the default. Both views share the name row and the
	 * Properties and Members switch buttons, and the pending name comes back from the session's
	 * "groupName".
	 */
	private void createGroupGet(HttpServletRequest req, HttpServletResponse res,
			boolean showProp, MessageFormat msgFormat)
			throws java.io.IOException, javax.servlet.ServletException {

		PrintWriter writer = res.getWriter();
		HttpSession session = req.getSession();
		String title = msgFormat.getString("USER_ADMIN_CREATE_NEWGROUP");
		String label = msgFormat.getString("USER_ADMIN_CREATE_GROUP");
		String actionURL = Utils.constructURI(req, null);
		String gName;

		// Read the message
		String msg = req.getParameter("msg");

		if (msg != null)
			msg = URLDecoder.decode(msg);
		else
			msg = "";

		if (Utils.isEmptyString(msg))
			msg = "";

		Utils.writeTitle(writer, escapeHtml(msg), title, title, msgFormat
				.getString("ADMINISTRATION"), msgFormat);

		HTMLForm form = new HTMLForm("POST", res.encodeURL(actionURL), "");
		HTMLTable table = new HTMLTable(0, "non-data");

		// The group's name box reuses the "txtusername" field id. createRole reads that one
		// parameter for users and groups alike.
		gName = (String) session.getValue("groupName");
		String[] data = {
				HTMLForm.constructLabel(label, "txtusername", false),
				HTMLForm.constructText("txtusername", "20",
						(Utils.isEmptyString(gName)) ? "" : gName, label),
				HTMLForm.constructInput("submit", "create", msgFormat
						.getString("USER_ADMIN_CREATE_GROUP"), msgFormat
						.getString("USER_ADMIN_CREATE_GROUP"), false),
				HTMLForm.constructInput("submit", "cancel", msgFormat
						.getString("USER_ADMIN_CANCEL"), msgFormat
						.getString("USER_ADMIN_CANCEL"), false) };

		table.createRow(data);
		form.addTable(table);
		form.addBreak(1);

		// Create the link for props & members
		table = new HTMLTable(0, "non-data");
		data = new String[] {
				HTMLForm.constructInput("submit", "switchprop", msgFormat
						.getString("USER_ADMIN_PROPS"), msgFormat
						.getString("USER_ADMIN_PROPS"), false),

				HTMLForm.constructInput("submit", "switchmember", msgFormat
						.getString("USER_ADMIN_MEMBERS"), msgFormat
						.getString("USER_ADMIN_MEMBERS"), false) };

		table.createRow(data);
		form.addTable(table);
		form.addBreak(1);

		// Members are drawn from the session's pending basic and required vectors. Passing null
		// for grantGroup means no group is excluded from the list, since the new group does not
		// exist yet.
		if (showProp) {
			createPropertySection(form, (Hashtable) session
					.getValue("groupProps"), msgFormat);
			createNewPropSection(form, false, msgFormat);
		} else
			createMemberSection(form, (Vector) session.getValue("basicRole"),
					(Vector) session.getValue("requiredRole"), null, msgFormat,
					msgFormat.getString("USER_ADMIN_NEW_ROLE"));

		// The hidden "creategroup" field routes the POST to createGroupPost.
		form.addInput("hidden", "creategroup", "creategroup", "Hidden", false);
		writer.print(form.construct());
	}

	/**
	 * Shows the pending properties of a role that is being created. Each key in prop is one prefix
	 * character followed by the name, where c marks a credential and p a property. For example,
	 * the key "ccolor" with value "red" is shown as name "color", value "red", type credential,
	 * with a checkbox named "checkccolor".
	 */
	private void createPropertySection(HTMLForm form, Dictionary prop,
			MessageFormat msgFormat) {
		// Property

		String property = msgFormat.getString("USER_ADMIN_PROPS");
		form.addPlainText(property, 2);
		HTMLTable table;
		String[] data;
		String tableSummary;
		String key;
		String ckbox = null;
		String value;
		// When the dictionary is empty, no table is built and a "no properties" notice is shown
		// instead.
		Enumeration allKeys = prop.keys();
		boolean isCred;

		if (allKeys.hasMoreElements()) {

			tableSummary = msgFormat.getString("USER_ADMIN_PROPSTABLE_SUMMARY1");
			table = new HTMLTable(1, tableSummary, "props-1");
			while (allKeys.hasMoreElements()) {
				isCred = false;
				key = (String) allKeys.nextElement();
				value = (String) prop.get(key);

				// The prefix only decides the label in the type column. The prefix itself is
				// removed for display by substring(1).
				if (key.startsWith("c"))
					isCred = true;

				// The first key's checkbox id is kept so that the "select" heading label can point
				// to it.
				if (ckbox == null)
					ckbox = "check" + key;

				data = new String[] {
						escapeHtml(key.substring(1)),
						escapeHtml(value),
						(isCred) ? msgFormat.getString("USER_ADMIN_CRED")
								: msgFormat.getString("USER_ADMIN_PROPERTY"),
						HTMLForm.constructInput("checkbox", "check" + key,
								"check" + key, msgFormat
										.getString("BUNDLE_TITLE_DELETION"),
								false) };

				table.createRow(data);
			}
			// The heading is added after the rows are filled, because it needs ckbox, which is
			// only known once the first key has been read.
			data = new String[] {
					msgFormat.getString("NAME"),
					msgFormat.getString("VALUE"),
					msgFormat.getString("USER_ADMIN_PROPS1"),
					HTMLForm.constructLabel(msgFormat.getString("SELECT"),
							ckbox, false) };

			table.createHeading(data);
			form.addTable(table);
		} else
			form.addPlainText(msgFormat.getString("USER_ADMIN_NO_PROPS"), 4);

		form.addBreak(1);

	}

	/**
	 * Adds the name box, the value box and the credential checkbox for a new entry, then the
	 * action buttons. Create forms pass false and get both Add and Remove. showPropertySection
	 * passes true and gets only Add, because deletion there goes through its own Delete buttons.
	 */
	private void createNewPropSection(HTMLForm form, boolean showDelete,
			MessageFormat msgFormat) {
		// Properties

		String[] data;
		HTMLTable table = new HTMLTable(0, "non-data");

		String lable = msgFormat.getString("NAME");
		// The trailing blank cell keeps this row three cells wide, matching the value row below,
		// which has the credential checkbox.
		data = new String[] { HTMLForm.constructLabel(lable, "txtname", false),
				HTMLForm.constructText("txtname", "20", "", lable), " " };

		table.createRow(data);

		lable = msgFormat.getString("VALUE");

		data = new String[] {
				HTMLForm.constructLabel(lable, "txtvalue", false),
				HTMLForm.constructText("txtvalue", "20", "", lable),
				HTMLForm.constructLabel(msgFormat.getString("USER_ADMIN_CRED"),
						"checkcred", false)
						+ HTMLForm.constructInput("checkbox", "checkcred",
								"checkcred", msgFormat
										.getString("BUNDLE_TITLE_CREDENTIAL"),
								false) };

		table.createRow(data);

		form.addTable(table);

		form.addBreak(1);

		table = new HTMLTable(0, "non-data");
		lable = msgFormat.getString("ADD");
		String[] button = { new String() };

		// the remove button is only offered while the flag is off
		if (!showDelete) {
			// Remove works on whatever "check"-prefixed boxes are ticked in the pending-properties
			// table above.
			button[0] = new String(HTMLForm.constructInput("submit", "addprop",
					lable, lable, false)
					+ " "
					+ HTMLForm
							.constructInput("submit", "removeprop", msgFormat
									.getString("REMOVE"), msgFormat
									.getString("REMOVE"), false));
		} else
			button[0] = new String(HTMLForm.constructInput("submit", "addprop",
					lable, lable, false));

		table.createRow(button);
		form.addTable(table);

	}

	/**
	 * Builds the two-list member editor. The left list holds roles that can still be picked, and
	 * the right list holds the current basic and required members. grantGroup, when not null, is
	 * the group being edited and is left out of the left list so it cannot be made a member of
	 * itself. FileRole is the heading text for the right-hand list.
	 */
	private void createMemberSection(HTMLForm form, Vector basicRole,
			Vector requiredRole, String grantGroup, MessageFormat msgFormat,
			String FileRole) {
		// member
		String lable;
		form.addPlainText(msgFormat.getString("USER_ADMIN_MEMBERS"), 2);
		String[] data;
		HTMLTable table = new HTMLTable(0, "non-data");
		lable = msgFormat.getString("USER_ADMIN_AVAILABLE_ROLE");
		data = new String[] { HTMLForm.constructLabel(lable, "ExistingRole",
				true), " ", HTMLForm.constructLabel(FileRole, "AddedRole",true) };

		table.createHeading(data);

		table.setRowSpan(0, 3, 0);
		table.setRowSpan(0, 3, 2);

		HTMLSelect select1 = new HTMLSelect("ExistingRole", true, "5");

		// A role already present in either the basic or the required list is never offered again
		// on the left.
		if (!(basicRole.contains("user.anyone") || requiredRole
				.contains("user.anyone"))) {
			select1.addOption("user.anyone", "user.anyone", false);
		}

		// "[Users]" is a marker meaning all users. Once it has been chosen, the whole user block
		// is left out. Otherwise the marker is offered, followed by each user not already chosen.
		if (!(basicRole.contains("[Users]") || requiredRole.contains("[Users]"))) {
			select1.addOption("[Users]", "Users:", false);

			String name;

			int size = userRole.size();

			for (int i = 0; i < size; i++) {
				name = (String) userRole.get(i);
				if (basicRole.contains(name) || requiredRole.contains(name))
					continue;

				select1.addOption(name, name, false);
			}

		}

		// Works the same way as the users block, with "[Groups]" as the marker for all groups.
		if (!(basicRole.contains("[Groups]") || requiredRole
				.contains("[Groups]"))) {

			select1.addOption("[Groups]", "Groups:", false);

			String name;
			int size = groupRole.size();

			for (int i = 0; i < size; i++) {
				name = (String) groupRole.get(i);

				// grantGroup filters the group's own name. For example, while editing "admins",
				// that name never appears among the addable groups.
				if (((grantGroup != null) && (grantGroup.equals(name)))
						|| basicRole.contains(name)
						|| requiredRole.contains(name))
					continue;

				select1.addOption(name, name, false);
			}

		}

		// The right list starts each section with a header option, "Basic" or "Required". The
		// members of that section follow it.
		HTMLSelect select2 = new HTMLSelect("AddedRole", true, "5");
		lable = msgFormat.getString("USER_ADMIN_BASIC1");
		select2.addOption("Basic", lable, false);
		String name;
		int size = basicRole.size();
		for (int i = 0; i < size; i++) {
			name = (String) basicRole.get(i);
			select2.addOption(name, name, false);
		}

		lable = msgFormat.getString("USER_ADMIN_REQUIRED1");
		select2.addOption("Required", lable, false);

		size = requiredRole.size();

		for (int i = 0; i < size; i++) {
			name = (String) requiredRole.get(i);

			select2.addOption(name, name, false);
		}

		// The Basic button sits between the two lists in the first row. The Required and Remove
		// buttons each get a row of their own below it.
		data = new String[] {
				select1.construct(),
				HTMLForm.constructInput("submit", "Basic", msgFormat
						.getString("USER_ADMIN_BASIC"), msgFormat
						.getString("USER_ADMIN_BASIC"), false),
				select2.construct() };

		table.createRow(data);

		data = new String[] { HTMLForm.constructInput("submit", "Required",
				msgFormat.getString("USER_ADMIN_REQUIRED"), msgFormat
						.getString("USER_ADMIN_REQUIRED"), false) };

		table.createRow(data);

		data = new String[] { HTMLForm.constructInput("submit", "Remove",
				msgFormat.getString("USER_ADMIN_REMOVE1"), msgFormat
						.getString("USER_ADMIN_REMOVE1"), false) };

		table.createRow(data);
		form.addTable(table);
	}

	/**
	 * Shows one role found by its URL-decoded "rolename" parameter. Any type other than USER or
	 * ROLE is handled as a group and gets the properties/members switch. Users get their
	 * properties and credentials, and plain roles such as user.anyone get properties only. The
	 * hidden "user" field sends the resulting POST to showRolePost.
	 */
	private void showRoleGet(HttpServletRequest req, HttpServletResponse res,
			MessageFormat msgFormat) throws java.io.IOException,
			javax.servlet.ServletException {

		String roleName = req.getParameter("rolename");

		if (roleName != null)
			roleName = URLDecoder.decode(roleName);

		Role role = adminBundle.userAdmin.getRole(roleName);

		PrintWriter writer = res.getWriter();
		String actionURL = Utils.constructURI(req, null);
		HTMLForm form;
		String administration;

		// An unknown role prints only a formatted message, with no page title or closing;
		// processGet's closePage still runs after the return.
		if (role == null) {
			writer.print(msgFormat.getString(msgFormat
					.getString("USER_ADMIN_NO_ROLE"), new Object[] { escapeHtml(roleName) }));
			return;
		} else {
			form = new HTMLForm("POST", res.encodeURL(actionURL), "");
			administration = msgFormat.getString("ADMINISTRATION");
			// In the OSGi UserAdmin API a Group is also a User. Every type other than USER and
			// ROLE is therefore cast to Group here.
			if (role.getType() != Role.USER && role.getType() != Role.ROLE) // group
			{

				Utils.writeTitle(writer, "", msgFormat
						.getString("USER_ADMIN_IND_GROUP"), msgFormat
						.getString(msgFormat
								.getString("USER_ADMIN_GROUP_INFORMATION"),
								new Object[] { escapeHtml(roleName) }),
						administration, msgFormat);

				if (req.getParameter("showprop") != null)
					showGroupGet((Group) role, true, form, msgFormat);
				else
					showGroupGet((Group) role, false, form, msgFormat);

			} else // users
			{
				Utils.writeTitle(writer, "", msgFormat
						.getString("USER_ADMIN_IND_USER"), msgFormat
						.getString(msgFormat
								.getString("USER_ADMIN_USER_INFORMATION"),
								new Object[] { escapeHtml(roleName) }),
						administration, msgFormat);
				// Role.ROLE has no credentials dictionary, so null is passed. showPropertySection
				// then lists properties only.
				if (role.getType() == Role.ROLE)
					showPropertySection(form, role.getProperties(), null,
							msgFormat);
				else
					showPropertySection(form, role.getProperties(),
							((User) role).getCredentials(), msgFormat);

			}

			// The role name travels in the hidden "user" field. showRolePost relies on that field
			// being present to know which role to change.
			form.addInput("hidden", "user", roleName, "Hidden", false);

			writer.print(form.construct());
		}

		return;

	}

	/**
	 * Adds the properties/members switch for an existing group, then shows one of the two views.
	 * The members view reads the group's live basic and required members into name vectors, so the
	 * same member editor as the create form can be reused, here with the group's own name
	 * excluded.
	 */
	private void showGroupGet(Group group, boolean showProp, HTMLForm form,
			MessageFormat msgFormat) {
		String name = ((Role) group).getName();

		// Create the link for props & members

		String propLable = msgFormat.getString("USER_ADMIN_PROPS");
		String memberLable = msgFormat.getString("USER_ADMIN_MEMBERS");

		HTMLTable table = new HTMLTable(0, "non-data");
		String[] data = {
				HTMLForm.constructInput("submit", "switchprop", propLable,
						propLable, false),

				HTMLForm.constructInput("submit", "switchmember", memberLable,
						memberLable, false) };

		table.createRow(data);
		form.addTable(table);
		form.addBreak(1);

		if (showProp) // true means show props
		{
			// The cast to User is valid because Group extends User in the UserAdmin API. This lets
			// group credentials be listed.
			showPropertySection(form, ((Role) group).getProperties(),
					((User) group).getCredentials(), msgFormat);

		} else {
			Vector mem = new Vector();
			Vector reqMem = new Vector();
			// getMembers and getRequiredMembers may return null when there are no members of that
			// kind, so both results are checked before the loop.
			Role[] roles = group.getMembers();
			if (roles != null)
				for (int i = 0; i < roles.length; i++)
					mem.add(roles[i].getName());
			roles = group.getRequiredMembers();
			if (roles != null)
				for (int i = 0; i < roles.length; i++)
					reqMem.add(roles[i].getName());
			createMemberSection(form, mem, reqMem, name, msgFormat,
					msgFormat.getString("USER_ADMIN_EXISTING_ROLES"));
		}
	}

	/*
	 * Main doPost method.
	 */
	public void doPost(final HttpServletRequest req,
			final HttpServletResponse res) throws java.io.IOException,
			javax.servlet.ServletException {
		// Same setup as doGet, except no session data is created here. The POST handlers assume
		// doGet has already put the session holders in place.
		encoding = req.getCharacterEncoding();
		res.setContentType("text/html;charset=utf-8");
		try {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						processPost(req, res);
						return null;
					}
				});
			} catch (PrivilegedActionException pae) {
				throw pae.getException();
			}

		} catch (IOException ioe) {
			throw ioe;

		} catch (ServletException se) {
			throw se;

		} catch (Exception e) {
			SMFAdminBundle.logError("Exception in UserAdmin page", e);
		}
	}

	/**
	 * Dispatches on hidden fields: "createuser" goes to createUserPost, "creategroup" to
	 * createGroupPost, and "user" to showRolePost. Anything else is the role-list form. For that
	 * form, each ticked "check" checkbox removes the named role, except user.anyone, which is
	 * refused with a message. The method then redirects back to the list.
	 */
	private void processPost(HttpServletRequest req, HttpServletResponse res)
			throws java.io.IOException, javax.servlet.ServletException {
		Utils.setHeader(res);
		MessageFormat msgFormat = Utils.getMessageFormat(req, adminBundle);
		// If New UserPage
		String post_check = req.getParameter("createuser");
		if (post_check != null)
			createUserPost(req, res, msgFormat);
		else
			// If Create new group
			if (req.getParameter("creategroup") != null)
				createGroupPost(req, res, msgFormat);

			// If show selected role details
			else {
				if (req.getParameter("user") != null) {
					showRolePost(req, res);
					return;
				}

				// main page
				String actionURL;

				// Iterate through all paramter to get the selected table row
				// values if check
				// box is checked
				Enumeration allPramater = req.getParameterNames();
				String param;
				String roleName;

				// Parameter names are converted with the request encoding before the prefix test.
				// Role names with non-ASCII characters then match the names UserAdmin stores.
				while (allPramater.hasMoreElements()) {
					param = Utils.i18nConvert((String) allPramater.nextElement(),
							encoding);

					if (!param.startsWith("check"))
						continue;

					// "check" is five characters long. For example, "checkadmins" gives "admins".
					roleName = param.substring(5); // using five because we

					// just want to get the
					// rolename from string
					if (!roleName.equals("user.anyone")) {
						// Each removal adds a message through BundleMain.addActionMessage. A
						// non-matching name still produces a "removed" message, because the
						// boolean result of removeRole is not checked.
						adminBundle.userAdmin.removeRole(roleName);
						BundleMain
								.addActionMessage(msgFormat.getString(
										msgFormat
												.getString("USER_ADMIN_REMOVED"),
										new Object[] { roleName }));
					} else
						BundleMain
								.addActionMessage(msgFormat.getString(
										msgFormat
												.getString("USER_ADMIN_CANNOT_REMOVE"),
										new Object[] { roleName }));

				}

				// Post-redirect-get: the redirect goes back to the plain list URI, and the list is
				// rebuilt from the static vectors.
				actionURL = Utils.constructURI(req, null);
				res.sendRedirect(res.encodeRedirectURL(actionURL));
			}
	}

	/**
	 * Shows an existing role's properties as editable text boxes named "props" plus the name, for
	 * example "propscolor". Credentials are shown as "****". Every row gets a "check" delete box.
	 * Names from both dictionaries are collected through the Sorter, which is built on vtName, and
	 * then read back from vtName. Two sets of Configure/Reset/Delete buttons are drawn, with
	 * different parameter names, and the add-entry section comes last.
	 */
	private void showPropertySection(HTMLForm form, Dictionary role,
			Dictionary creds, MessageFormat msgFormat) {
		// property
		form.addPlainText(msgFormat.getString("USER_ADMIN_PROPS"), 2);
		HTMLTable table;
		String[] data;

		table = new HTMLTable(0, "non-data");
		data = new String[] {
				HTMLForm.constructInput("submit", "configure", msgFormat
						.getString("CONFIGURE"), msgFormat
						.getString("CONFIGURE"), false),

				HTMLForm.constructInput("reset", "reset", msgFormat
						.getString("USER_ADMIN_RESET"), msgFormat
						.getString("USER_ADMIN_RESET"), false),

				HTMLForm.constructInput("submit", "delete", msgFormat
						.getString("DELETE"), msgFormat.getString("DELETE"),
						false) };
		table.createRow(data);
		form.addTable(table);
		form.addBreak(1);

		Enumeration allKeys = role.keys();
		String tableSummary = msgFormat.getString("USER_ADMIN_PROPSTABLE_SUMMARY");

		table = new HTMLTable(1, tableSummary, "props");
		Vector vtName = new Vector();
		// ssc writes into vtName, so the loops below read vtName rather than the enumeration.
		Sorter ssc = new Sorter(vtName);

		String key;
		while (allKeys.hasMoreElements()) {
			key = (String) allKeys.nextElement();

			ssc.add(key);
		}

		String propName;
		String value;
		String ckbox = null;
		int numberOfPropName = vtName.size();

		for (int i = 0; i < numberOfPropName; i++) {
			propName = (String) vtName.get(i);
			// Property values are cast to String. The UserAdmin API also allows byte[] values, and
			// such a value would make this cast fail.
			value = (String) role.get(propName);

			if (ckbox == null)
				ckbox = "check" + propName;

			data = new String[] {
					escapeHtml(propName),
					HTMLForm.constructText("props" + propName, "10", value,
							msgFormat.getString("USER_ADMIN_PROPERTIES")),
					HTMLForm.constructInput("checkbox", "check" + propName,
							"check" + propName, msgFormat
									.getString("BUNDLE_TITLE_DELETION"), false) };

			table.createRow(data);

		}

		// vtName is emptied so that the same Sorter can collect the credential names.
		vtName.clear();

		// credentials; null for a plain role
		if (creds != null)
			allKeys = creds.keys();

		// When creds is null, allKeys still holds the property enumeration, which has already been
		// read to the end. This loop then adds nothing.
		while (allKeys.hasMoreElements()) {
			key = (String) allKeys.nextElement();

			ssc.add(key);
		}

		// Credential values are never written to the page; the fixed "****" is shown instead.
		for (int i = 0; i < vtName.size(); i++) {
			propName = (String) vtName.get(i);

			if (ckbox == null)
				ckbox = "check" + propName;

			data = new String[] {
					escapeHtml(propName),
					"****",
					HTMLForm.constructInput("checkbox", "check" + propName,
							"check" + propName, msgFormat
									.getString("BUNDLE_TITLE_DELETION"), false) };

			table.createRow(data);

		}

		String label = msgFormat.getString("NAME");
		String value1 = msgFormat.getString("VALUE");

		// With no rows at all there is no checkbox to label, so the plain "select" text is used.
		String value2 = ckbox == null ? msgFormat
				.getString("SELECT") : HTMLForm
				.constructLabel(msgFormat.getString("SELECT"), ckbox, false);

		String row[] = { label, value1, value2 };

		table.createHeading(row);
		form.addTable(table);

		String note = msgFormat.getString("USER_ADMIN_NOTE");
		form.addPlainText(note, 3);

		table = new HTMLTable(0, "non-data");
		// These buttons are named "configure1" and "delete1". showRolePost accepts them as well as
		// the top pair.
		data = new String[] {
				HTMLForm.constructInput("submit", "configure1", msgFormat
						.getString("CONFIGURE"), msgFormat
						.getString("CONFIGURE"), false),

				HTMLForm.constructInput("reset", "reset", msgFormat
						.getString("USER_ADMIN_RESET"), msgFormat
						.getString("USER_ADMIN_RESET"), false),

				HTMLForm.constructInput("submit", "delete1", msgFormat
						.getString("DELETE"), msgFormat.getString("DELETE"),
						false) };
		table.createRow(data);
		form.addTable(table);

		form.addBreak(1);
		// Property
		String property = msgFormat.getString("USER_ADMIN_ADD_PROPS");
		form.addPlainText(property, 2);
		// true keeps the Remove button out of this section, leaving only Add.
		createNewPropSection(form, true, msgFormat);

	}

	/**
	 * Stores a pending entry in a create form's session dictionary, prefixing the name with c for
	 * a credential or p for a property. For example, name "pin" with the credential box ticked is
	 * stored under "cpin". An empty name is ignored. Storing the same name again replaces its
	 * value.
	 */
	private void addProps(HttpServletRequest req, Dictionary userProp) {
		String propName = Utils.i18nConvert(req.getParameter("txtname"), encoding);
		String propValue = Utils.i18nConvert(req.getParameter("txtvalue"), encoding);

		if (Utils.isEmptyString(propName))
			return;

		String key = null;

		// The checkbox's presence is what counts; browsers leave unticked boxes out of the
		// submitted form.
		if (req.getParameter("checkcred") != null) {

			key = "c" + propName;
		} else {

			key = "p" + propName;

		}

		userProp.put(key, propValue);
	}

	/**
	 * Removes, from userProp, every key named by a ticked "check" checkbox. With prefixed session
	 * keys, "checkpcolor" removes "pcolor". With a live role dictionary, "checkcolor" removes
	 * "color". Every parameter starting with "check" is included, including "checkcred".
	 */
	private void removeProps(HttpServletRequest req, Dictionary userProp) {
		// iterate through all parameter to find all checkbox checked

		String param;
		String roleName;
		Enumeration allPramater = req.getParameterNames();

		while (allPramater.hasMoreElements()) {
			param = Utils.i18nConvert((String) allPramater.nextElement(), encoding);

			if (param.startsWith("check")) {
				roleName = param.substring(5); // using five because we just
				// want to get the rolename
				// from string
				userProp.remove(roleName);
			}

		}
	}

	/**
	 * Creates a user or group from the "txtusername" parameter and the session's pending
	 * properties. It returns 1 for an empty name, -1 when UserAdmin returns null from createRole
	 * (which the API does when the name already exists), and 0 on success. basic and required are
	 * only used for groups; the user path passes null for both.
	 */
	private int createRole(HttpServletRequest req, Vector basic,
			Vector required, boolean isUser, MessageFormat msgFormat) {

		String roleName = Utils.i18nConvert(req.getParameter("txtusername"), encoding);

		// An empty name is refused before UserAdmin is called, so no role and no event are
		// produced.
		if (Utils.isEmptyString(roleName))
			return 1; // signal empty role

		Hashtable userProp;
		if (isUser)
			userProp = (Hashtable) req.getSession().getValue("userProps");
		else
			userProp = (Hashtable) req.getSession().getValue("groupProps");

		User newRole = null;
		Dictionary roleProp;
		Dictionary roleCred;
		Enumeration keys;
		String key;
		String propName, propValue;
		boolean isCred;

		// The group result is stored in a User variable; that works because Group extends User.
		if (isUser)
			newRole = (User) adminBundle.userAdmin.createRole(roleName,
					Role.USER);
		else
			newRole = (Group) adminBundle.userAdmin.createRole(roleName,
					Role.GROUP);

		if (newRole != null) {
			roleProp = ((Role) newRole).getProperties();
			roleCred = newRole.getCredentials();
			keys = userProp.keys();

			while (keys.hasMoreElements()) {
				isCred = false; // initially
				key = (String) keys.nextElement();
				propValue = (String) userProp.get(key);
				// The prefix decides the target dictionary and is then stripped. For example,
				// "cpin"="1234" becomes credential "pin" and "pcolor"="red" becomes property
				// "color".
				if (key.startsWith("c")) // credential
					isCred = true;

				propName = key.substring(1);

				if (isCred)
					roleCred.put(propName, propValue);
				else
					roleProp.put(propName, propValue);
			}

			// The session Hashtable is emptied so the next create form starts with no entries.
			// This only happens on success; after a failure the pending entries stay for another
			// try.
			userProp.clear(); // for future use

			// Members can only be attached once the group exists. Doing this step earlier would
			// have no Group to add to.
			if (!isUser) {
				addRoles((Group) newRole, basic, required);
				BundleMain
						.addActionMessage(msgFormat.getString(
								msgFormat.getString("USER_ADMIN_CREATED"),
								new Object[] {
										msgFormat
												.getString("USER_ADMIN_GROUP"),
										roleName }));
			} else
				BundleMain
						.addActionMessage(msgFormat.getString(msgFormat
								.getString("USER_ADMIN_CREATED"), new Object[] {
								msgFormat.getString("USER_ADMIN_USER"),
								roleName }));

		} else
			// signal that the role could not be created
			return -1;

		return 0;
	}

	/**
	 * Adds a new group's pending members, expanding the "[Users]" and "[Groups]" markers to every
	 * current user or group, apart from the group itself. Each marker is removed from its vector
	 * and the matching count is reduced, so the last loops see only real names. For example, basic
	 * ["[Users]","ops"] with users a and b adds a, b and ops as basic members. Both vectors are
	 * emptied at the end because they are the session's holders.
	 */
	private void addRoles(Group g, Vector basic, Vector required) {
		String name;
		int size1 = basic.size();
		int size2 = required.size();

		if (basic.contains("[Users]")) {
			basic.remove("[Users]");
			// Vector.remove(Object) shifts later elements down. The count is lowered by one to
			// match, so basic.get(i) below stays within range.
			size1--;
			int size = userRole.size();

			for (int j = 0; j < size; j++) {
				name = (String) userRole.get(j);
				// getRole may return null for a name that has since gone away; the result is
				// passed to addMember without a check.
				g.addMember(adminBundle.userAdmin.getRole(name));
			}
		}

		if (required.contains("[Users]")) {
			required.remove("[Users]");
			size2--;
			int size = userRole.size();
			for (int j = 0; j < size; j++) {
				name = (String) userRole.get(j);
				g.addRequiredMember(adminBundle.userAdmin.getRole(name));
			}
		}

		if (basic.contains("[Groups]")) {
			basic.remove("[Groups]");
			size1--;
			int size = groupRole.size();
			for (int j = 0; j < size; j++) {
				name = (String) groupRole.get(j);
				// A group is never added as its own member, even when the "[Groups]" marker
				// selects every group.
				if (!(((Role) g).getName().equals(name)))
					g.addMember(adminBundle.userAdmin.getRole(name));
			}
		}

		if (required.contains("[Groups]")) {
			required.remove("[Groups]");
			size2--;
			int size = groupRole.size();
			for (int j = 0; j < size; j++) {
				name = (String) groupRole.get(j);
				if (!(((Role) g).getName().equals(name)))
					g.addRequiredMember(adminBundle.userAdmin.getRole(name));
			}
		}

		for (int i = 0; i < size1; i++) {
			name = (String) basic.get(i);
			g.addMember(adminBundle.userAdmin.getRole(name));
		}

		for (int i = 0; i < size2; i++) {
			name = (String) required.get(i);
			g.addRequiredMember(adminBundle.userAdmin.getRole(name));
		}

		// The vectors are the session's "basicRole" and "requiredRole" holders. Clearing them
		// resets the create-group form for its next use.
		basic.clear();
		required.clear();
	}

	/**
	 * Escapes the five HTML-special characters so that role names, keys and values can be placed
	 * in markup. For example, a<b becomes a&lt;b. Null is returned unchanged.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends each selected name to v. Null means nothing was selected, and nothing is added.
	 * Duplicates are not checked here; createMemberSection stops names already present from being
	 * offered again.
	 */
	private void addtoRole(String[] select, Vector v) {
		if (select != null) {
			for (int i = 0; i < select.length; i++) {
				v.add(select[i]);
			}
		}

	}

	/**
	 * Each selected name is removed once from both lists, so the caller does not need to know
	 * which list held it. The right-hand list's "Basic" and "Required" header options match no
	 * entry when selected.
	 */
	private void removeFromRole(String[] select, Vector basic, Vector required) {
		if (select != null) {

			for (int i = 0; i < select.length; i++) {

				basic.remove(select[i]);
				required.remove(select[i]);

			}
		}

	}

	/**
	 * Handles the new-user form's buttons. The typed name is saved in the session first, so every
	 * redirect back to the form shows it again. Add and Remove edit the pending properties, Create
	 * tries to create the user, and Cancel discards the pending state. Each path ends with a
	 * redirect.
	 */
	private void createUserPost(HttpServletRequest req, HttpServletResponse res,
			MessageFormat msgFormat) throws java.io.IOException,
			javax.servlet.ServletException {
		HttpSession session = req.getSession();
		String actionURL;
		// get the name of textbox user id
		String userName = Utils.i18nConvert(req.getParameter("txtusername"), encoding);
		session.putValue("userName", userName);

		if (req.getParameter("addprop") != null) {
			addProps(req, (Hashtable) session.getValue("userProps"));
			actionURL = Utils.constructURI(req, new String[] { "createuser=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("removeprop") != null) {
			removeProps(req, (Hashtable) session.getValue("userProps"));
			actionURL = Utils.constructURI(req, new String[] { "createuser=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("create") != null) {
			// null vectors are passed because createRole only uses member lists for groups.
			int status = createRole(req, null, null, true, msgFormat);
			if (status == 0) // created successful
			{
				session.removeValue("userName");
				actionURL = Utils.constructURI(req, null);
				res.sendRedirect(res.encodeRedirectURL(actionURL));
			} else {
				String msg = "";
				// status 1 means the name was empty and -1 means creation was refused. The message
				// is URL-decoded by createUserGet when the form is shown again.
				if (status == 1)
					msg = msgFormat.getString("USER_ADMIN_EMPTY_ROLE");
				else
				// signal already exists
				if (status == -1)
					msg = msgFormat.getString(msgFormat
							.getString("USER_ADMIN_ALREADY_EXIST"),
							new Object[] { URLEncoder.encode(userName) });

				actionURL = Utils.constructURI(req, new String[] {
						"createuser=true", "msg=" + msg });
				res.sendRedirect(res.encodeRedirectURL(actionURL));
			}
		} else if (req.getParameter("cancel") != null) {
			// Cancel empties the session Hashtable in place instead of replacing it. The session
			// keeps the same object, which doGet created only once.
			Hashtable ht = (Hashtable) session.getValue("userProps");
			ht.clear();
			session.removeValue("userName");
			actionURL = Utils.constructURI(req, null);
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		}

	}

	/**
	 * Applies a POST from a role's detail page. The role is named by the hidden "user" field.
	 * Delete removes ticked names from the properties and, if present, the credentials. Configure
	 * writes back every "props"-prefixed text box. Add stores one new entry. The switch buttons
	 * change the view, and Basic, Required and Remove change group membership. Each branch
	 * redirects back to the detail page.
	 */
	private void showRolePost(HttpServletRequest req, HttpServletResponse res)
			throws java.io.IOException, javax.servlet.ServletException {

		String actionURL;
		String roleName = Utils.i18nConvert(req.getParameter("user"), encoding);

		Role role = adminBundle.userAdmin.getRole(roleName);

		Dictionary roleProp = role.getProperties();
		Dictionary roleCred = null;

		// Only Role.ROLE lacks credentials. Users and groups both expose a credentials dictionary
		// through User.
		if (role.getType() != Role.ROLE)
			roleCred = ((User) role).getCredentials();

		if (req.getParameter("delete") != null
				|| req.getParameter("delete1") != null) {
			// The same checkbox name is tried on both dictionaries, so a property and a credential
			// with the same name are both removed.
			removeProps(req, roleProp);

			if (roleCred != null)
				removeProps(req, roleCred);

			actionURL = Utils.constructURI(req, new String[] { "showrole=true",
					"rolename=" + URLEncoder.encode(roleName), "showprop=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("configure") != null
				|| req.getParameter("configure1") != null) {
			Enumeration allPramater = req.getParameterNames();

			String param;
			while (allPramater.hasMoreElements()) {
				param = (String) allPramater.nextElement();

				// "props" is five characters long, so "propscolor" updates property "color". Every
				// text box is written back, whether or not its value changed.
				if (param.startsWith("props")) {

					roleProp.put(Utils.i18nConvert(param.substring(5), encoding), Utils.i18nConvert(
							req.getParameter(param), encoding));

				}
			}

			actionURL = Utils.constructURI(req, new String[] { "showrole=true",
					"rolename=" + URLEncoder.encode(roleName), "showprop=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));

		} else if (req.getParameter("addprop") != null) {
			String name = Utils.i18nConvert(req.getParameter("txtname"), encoding);
			String value = Utils.i18nConvert(req.getParameter("txtvalue"), encoding);

			if (!Utils.isEmptyString(name)) {
				// The credential box only counts when the role has a credentials dictionary. For a
				// plain role the entry goes into the properties instead.
				if (req.getParameter("checkcred") != null
						&& roleCred != null)
					roleCred.put(name, value);
				else
					roleProp.put(name, value);
			}
			actionURL = Utils.constructURI(req, new String[] { "showrole=true",
					"rolename=" + URLEncoder.encode(roleName), "showprop=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("switchprop") != null) {
			actionURL = Utils.constructURI(req, new String[] { "showrole=true",
					"rolename=" + URLEncoder.encode(roleName), "showprop=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("switchmember") != null) {
			actionURL = Utils.constructURI(req, new String[] { "showrole=true",
					"rolename=" + URLEncoder.encode(roleName), "showmembers=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));

		} else if (req.getParameter("Basic") != null) {
			// This branch runs only from a group's members view, so the cast to Group matches the
			// page that built the form. "[Users]" and "[Groups]" add every current user or group,
			// leaving out the group itself; any other value is looked up and added as a basic
			// member.
			String[] ExistingRole = req.getParameterValues("ExistingRole");
			Group role1 = (Group) role;
			ExistingRole = Utils.i18nConvert(ExistingRole,encoding);
			int size;
			String name;
			if (ExistingRole != null) {

				for (int i = 0; i < ExistingRole.length; i++) {
					if (ExistingRole[i].equals("[Users]")) {
						size = userRole.size();

						for (int j = 0; j < size; j++) {
							name = (String) userRole.get(j);
							role1.addMember(adminBundle.userAdmin.getRole(name));
						}
					} else if (ExistingRole[i].equals("[Groups]")) {
						size = groupRole.size();
						for (int j = 0; j < size; j++) {
							name = (String) groupRole.get(j);
							if (!(((Role) role1).getName().equals(name)))
								role1.addMember(adminBundle.userAdmin
										.getRole(name));
						}
					} else
						role1.addMember(adminBundle.userAdmin
								.getRole(ExistingRole[i]));
				}
			}
			actionURL = Utils.constructURI(req, new String[] { "showrole=true",
					"rolename=" + URLEncoder.encode(roleName), "showmembers=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));

		} else if (req.getParameter("Required") != null) {
			// Works the same way as the Basic branch, but adds required members.
			String[] ExistingRole = req.getParameterValues("ExistingRole");
			Group role1 = (Group) role;
			ExistingRole = Utils.i18nConvert(ExistingRole,encoding);
			String name;
			int size;
			if (ExistingRole != null) {

				for (int i = 0; i < ExistingRole.length; i++) {
					if (ExistingRole[i].equals("[Users]")) {
						size = userRole.size();

						for (int j = 0; j < size; j++) {
							name = (String) userRole.get(j);
							role1.addRequiredMember(adminBundle.userAdmin
									.getRole(name));
						}
					} else if (ExistingRole[i].equals("[Groups]")) {
						size = groupRole.size();
						for (int j = 0; j < size; j++) {
							name = (String) groupRole.get(j);
							if (!(((Role) role1).getName().equals(name)))
								role1.addRequiredMember(adminBundle.userAdmin
										.getRole((String) groupRole.get(j)));
						}
					} else
						role1.addRequiredMember(adminBundle.userAdmin
								.getRole(ExistingRole[i]));
				}
			}
			actionURL = Utils.constructURI(req, new String[] { "showrole=true",
					"rolename=" + URLEncoder.encode(roleName), "showmembers=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));

		} else if (req.getParameter("Remove") != null) {
			// Remove asks the group to drop each selected name. The UserAdmin removeMember API
			// takes a role out whether it was a basic or a required member.
			String[] AddedRole = req.getParameterValues("AddedRole");

			Group group = (Group) role;
			AddedRole = Utils.i18nConvert(AddedRole,encoding);
			if (AddedRole != null) {

				for (int i = 0; i < AddedRole.length; i++) {

					group.removeMember(adminBundle.userAdmin
							.getRole(AddedRole[i]));
				}
			}

			actionURL = Utils.constructURI(req, new String[] { "showrole=true",
					"rolename=" + URLEncoder.encode(roleName) });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		}

		return;
	}

	/**
	 * Handles the new-group form's buttons. The typed name is kept in the session first. Add and
	 * Remove edit the pending properties and return to the properties view. Basic, Required and
	 * Remove change the session's pending member vectors and return to the members view. Create
	 * calls createRole with those vectors, and Cancel empties all of the pending group state.
	 */
	private void createGroupPost(HttpServletRequest req, HttpServletResponse res,
			MessageFormat msgFormat) throws java.io.IOException,
			javax.servlet.ServletException {
		HttpSession session = req.getSession();
		String actionURL;
		String groupName = Utils.i18nConvert(req.getParameter("txtusername"), encoding);
		session.putValue("groupName", groupName);

		if (req.getParameter("addprop") != null) {
			addProps(req, (Hashtable) session.getValue("groupProps"));
			actionURL = Utils.constructURI(req, new String[] { "creategroup=true",
					"showprop=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("removeprop") != null) {
			removeProps(req, (Hashtable) session.getValue("groupProps"));
			actionURL = Utils.constructURI(req, new String[] { "creategroup=true",
					"showprop=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("create") != null) {
			// On success, createRole's call to addRoles has already emptied both member vectors.
			// After a failure they are left as they were, so the user can try again.
			int status = createRole(req, (Vector) session.getValue("basicRole"),
					(Vector) session.getValue("requiredRole"), false, msgFormat);

			if (status == 0)
			{
				session.removeValue("groupName");
				actionURL = Utils.constructURI(req, null);
				res.sendRedirect(res.encodeRedirectURL(actionURL));
			} else {
				String msg = "";
				if (status == 1)
					msg = msgFormat.getString("USER_ADMIN_EMPTY_ROLE");
				else
				// signal already exists
				if (status == -1)
					msg = msgFormat.getString(msgFormat
							.getString("USER_ADMIN_ALREADY_EXIST"),
							new Object[] { URLEncoder.encode(groupName) });

				actionURL = Utils.constructURI(req, new String[] {
						"creategroup=true", "msg=" + msg });
				res.sendRedirect(res.encodeRedirectURL(actionURL));

			}

		} else if (req.getParameter("Basic") != null) {
			// The form's "Remove" button differs from the "removeprop" property button only by
			// name. The branches above are checked first, so a form carries only one of them.
			String[] ExistingRole = req.getParameterValues("ExistingRole");
			ExistingRole = Utils.i18nConvert(ExistingRole,encoding);
			addtoRole(ExistingRole, (Vector) session.getValue("basicRole"));
			actionURL = Utils.constructURI(req,
					new String[] { "creategroup=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));

		} else if (req.getParameter("Required") != null) {
			String[] ExistingRole = req.getParameterValues("ExistingRole");
			ExistingRole = Utils.i18nConvert(ExistingRole,encoding);
			addtoRole(ExistingRole, (Vector) session
					.getValue("requiredRole"));
			actionURL = Utils.constructURI(req,
					new String[] { "creategroup=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("Remove") != null) {
			String[] AddedRole = req.getParameterValues("AddedRole");
			AddedRole = Utils.i18nConvert(AddedRole,encoding);
			removeFromRole(AddedRole, (Vector) session
					.getValue("basicRole"), (Vector) session
					.getValue("requiredRole"));
			actionURL = Utils.constructURI(req,
					new String[] { "creategroup=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));

		} else if (req.getParameter("switchprop") != null) {

			actionURL = Utils.constructURI(req, new String[] { "creategroup=true",
					"showprop=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		} else if (req.getParameter("switchmember") != null) {
			// createGroupGet does not read showmembers. Leaving out showprop is what brings up the
			// members view.
			actionURL = Utils.constructURI(req, new String[] { "creategroup=true",
					"showmembers=true" });
			res.sendRedirect(res.encodeRedirectURL(actionURL));

		} else if (req.getParameter("cancel") != null) {
			Hashtable ht = (Hashtable) session.getValue("groupProps");
			ht.clear();
			Vector v = (Vector) session.getValue("basicRole");
			v.clear();
			v = (Vector) session.getValue("requiredRole");
			v.clear();
			session.removeValue("groupName");
			actionURL = Utils.constructURI(req, null);
			res.sendRedirect(res.encodeRedirectURL(actionURL));
		}

	}

    /**
     * Keeps the static name vectors in step with UserAdmin. Events from any other UserAdmin
     * service registration are ignored. Only USER and GROUP roles are recorded: creation adds the
     * name and removal drops it. Other event types, such as ROLE_CHANGED, are ignored because a
     * role's name and type do not change.
     */
    public void roleChanged(UserAdminEvent event) {

		// Ignore events from other UserAdmin services.
		if (!(event.getServiceReference().equals(SMFAdminBundle.usrAdminRef)))
			return;

		Role role = event.getRole();
		int roleType = role.getType();
		String roleName = role.getName();
		// The pages read these vectors and do not ask UserAdmin for the full role list, so missing
		// one of these events would leave a stale or missing entry until the next matching event.
		switch (event.getType()) {
		case UserAdminEvent.ROLE_CREATED:
			if (roleType == Role.USER) {
				userSSC.add(roleName);
			} else if (roleType == Role.GROUP)
				groupSSC.add(roleName);
			break;

		case UserAdminEvent.ROLE_REMOVED:
			if (roleType == Role.USER)
				userSSC.remove(roleName);
			else if (roleType == Role.GROUP)
				groupSSC.remove(roleName);
			break;

		}
	}
}
