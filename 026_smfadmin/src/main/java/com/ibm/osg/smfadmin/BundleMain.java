/*
 * Renders the bundle administration pages and carries out the actions posted from them. A GET
 * either lists every installed bundle, with framework start levels when the StartLevel service is
 * present and an install field, or, when bundledetail is given, shows one bundle's services,
 * exported packages, permissions and metatype-driven configuration form. A POST dispatches on
 * whichever submit button name is present, changes the framework or its configurations, then
 * redirects to /smfadmin with "BundleID" and "bundlemsg" left in the session. Between requests the
 * session also holds one Vector per multi-valued attribute, keyed by attribute id plus base id.
 * The detail page fills these Vectors and the POST handlers read them back. Action messages build
 * up in a static vector that the list page shows.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.permissionadmin.PermissionInfo;
import org.osgi.service.startlevel.StartLevel;

/**
 * SingleThreadModel makes the container hand an instance one request at a time, which the
 * per-request encoding field depends on.
 */
public class BundleMain extends HttpServlet implements SingleThreadModel {

	/**
	 * Static and reassigned by each constructor call; the static isProtectedBundleStateAffected
	 * methods read startLevel and bc through it, so an instance must exist before they are called.
	 */
	static SMFAdminBundle adminBundle;
	BundleContext bc = null;
	/**
	 * Shared by all instances and sessions. addActionMessage appends to it and getDisplayMessage
	 * prints it newest first. The capacity of 20 is only the initial size, not a limit.
	 */
	private static Vector displayMessage = new Vector(20);
	/**
	 * Character encoding of the current request, captured in doGet and doPost and used by
	 * Utils.i18nConvert when form values are read in processPost and processConfigure.
	 */
	private String encoding = null;

	public BundleMain(SMFAdminBundle main) {
		super();
		adminBundle = main;
		this.bc = main.bc;
	}

	/**
	 * Handles the GET request with the privileges of this bundle.
	 **/

	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {

		// Captured before the privileged block so the request's own encoding is in place for
		// anything that runs inside it.
		encoding = req.getCharacterEncoding();
		res.setContentType("text/html;charset=utf-8");

		try {
			try {
				// doPrivileged runs processGet with this bundle's permissions, so framework and
				// service calls are checked against this code's protection domain and not against
				// the callers on the stack.
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						processGet(req, res);
						return null;
					}
				});
			} catch (PrivilegedActionException e) {
				// Unwraps the checked exception so an IOException or ServletException reaches the
				// container unchanged.
				throw e.getException();
			}
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			// Any other exception is only logged, so the client receives whatever part of the page
			// was already written.
			SMFAdminBundle.logError("Exception in Bundle Servlet", e);
		}
	}

	/**
	 * Writes either the detail page of one bundle or the list of all bundles, and always finishes
	 * with the common page footer. Exceptions propagate to doGet.
	 */
	public void processGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException

	{

		// set common response header
		Utils.setHeader(res);
		PrintWriter pw = res.getWriter();
		// The list form posts back to this URI, where processPost handles its buttons.
		String path = Utils.constructURI(req, null);
		// Get the localized messages from the resource bundle
		MessageFormat mf1 = Utils.getMessageFormat(req, adminBundle);

		// write the header
		String heading = mf1.getString("ADMINISTRATION");
		String heading2 = mf1.getString("BUNDLES");
		String str1 = mf1.getString("BUNDLE_ACTIVE_SL");
		String str2 = mf1.getString("BUNDLE_INIT_SL");

		// The presence of the parameter alone selects the detail page, even with an empty value;
		// the bundle id comes from the separate bundleid parameter.
		if (req.getParameter("bundledetail") != null) {
			individualBundleDetail(req, res, mf1);
		} else {
			//Display all the bundles in this page
			HTMLForm html1 = new HTMLForm();
			// html1 only holds the message area. Its markup is passed to writeTitle, so the
			// accumulated action messages appear in the page header and not inside the POST form.
			String str3 = mf1.getString("BUNDLE_ADMIN_MESSAGE");
			html1.addLabel(str3, "adminmessage", true);
			html1.addBreak(1);
			// The text area shows all queued action messages, newest first, as built by
			// getDisplayMessage.
			html1.addTextArea("2", "80", "adminmessage", true, getDisplayMessage(mf1), str3);

			HTMLForm html = new HTMLForm("POST", path, "_top");

			//Lets allow for the starting FW Bundle/init SL change..
			if (adminBundle.startLevel != null) {
				// With start levels the title slot carries the framework start level heading, so
				// the bundles heading is written later as plain text above the table.
				Utils.writeTitle(pw, html1.construct(), heading2, mf1.getString("BUNDLE_FRAMEWORK_SL"), heading, mf1);

				// Time to add the active startlevel  and init SL ..
				HTMLTable table = new HTMLTable(0, "non-data");
				// The text fields start with the framework's current active and initial bundle
				// start levels. processPost compares the posted values with these to decide what
				// changed.
				table.createRow(new String[] {
					HTMLForm.constructLabel(str1, "activesl", false),
					HTMLForm.constructText("activesl", "5", new Integer(adminBundle.startLevel.getStartLevel()).toString(), str1)
				});
				table.createRow(new String[] {
					HTMLForm.constructLabel(str2, "initsl", false),
					HTMLForm.constructText("initsl", "5",new Integer(adminBundle.startLevel.getInitialBundleStartLevel()).toString(),str2)
				});
				html.addTable(table);

				// Adding the submit button
				HTMLTable table2 = new HTMLTable(0,"non-data");
				table2.createRow(new String[] {
					HTMLForm.constructInput("submit", "change", mf1.getString("BUNDLE_CHANGE"), mf1.getString("BUNDLE_CHANGE"), false),
					HTMLForm.constructInput("reset",  "reset1", mf1.getString("BUNDLE_RESET"), mf1.getString("BUNDLE_RESET"), false)
				});
				html.addTable(table2);

				html.addPlainText(heading2, 2);
			} else
				Utils.writeTitle(pw, html1.construct(), heading2, heading2, heading, mf1);

			// Display a table showing all the installed bundles
			bundlesDetail(html, mf1);

			// place to install the bundle
			html.addBreak(1);
			// The bundleidentity value is read by the install branch of processPost. An empty
			// value there gives the BUNDLE_INSTALL_FAILED message and installs nothing.
			html.addLabel(mf1.getString("BUNDLE_URL"), "bundleidentity", true);
			html.addBreak(1);
			html.addInput("submit", "install", mf1.getString("BUNDLE_INSTALL"), mf1.getString("BUNDLE_TITLE_URL"), false);
			html.addText("bundleidentity", "50", "", mf1.getString("BUNDLE_IDENTITY1"));

			pw.print(html.construct());

		}

		// The footer is written on both the list path and the detail path, before the writer is
		// closed.
		Utils.closePage(pw, mf1);

		pw.close();
	}

	// Display the table showing all the bundles
	private void bundlesDetail(HTMLForm form, MessageFormat mf1) {

		// One table row is built for each bundle the framework reports. The header's select label
		// is tied to the checkbox id of the first bundle in this array.
		Bundle[] bundles = bc.getBundles();

		HTMLTable table = new HTMLTable(1, mf1.getString("BUNDLE_SUMMARY"), "maintable");

		// First name of the columns
		String str_id = mf1.getString("BUNDLE_ID");
		String str_state = mf1.getString("BUNDLE_STATE");
		String str_identity = mf1.getString("BUNDLE_IDENTITY");
		String str_select = mf1.getString("SELECT");
		String str_start = mf1.getString("BUNDLE_START");
		String str_stop = mf1.getString("BUNDLE_STOP");
		String str_update = mf1.getString("BUNDLE_UPDATE");
		String str_uninstall = mf1.getString("BUNDLE_UNINSTALL");
		String str_actions = mf1.getString("BUNDLE_ACTIONS");

		// rows is the number of cells per row, not a row count. It is 4 (id, state and name link,
		// location, checkbox), or 5 when the start level column is added. For example, with the
		// StartLevel service a row holds id, link, location, level and checkbox.
		int rows = 4;
		if (adminBundle.startLevel != null) {
			table.createHeading(new String[] {
				str_id,
				str_state,
				str_identity,mf1.getString("BUNDLE_SL"),
				HTMLForm.constructLabel(str_select, "check" + bundles[0].getBundleId(), false)
			});
			rows = 5;
		} else
			table.createHeading(new String[] {
				str_id,
				str_state,
				str_identity,
				HTMLForm.constructLabel(str_select, "check" + bundles[0].getBundleId(), false)
			});

		// fill the table
		String[] value;

		// index moves left to right, so the checkbox always lands in the last cell, whether that
		// is cell 3 or cell 4.
		for (int i = 0; i < bundles.length; i++) {
			int index = 0;
			value = new String[rows];
			long bid = bundles[i].getBundleId();
			String id = new Long(bid).toString();
			value[index++] = id;

			Dictionary dic = bundles[i].getHeaders();
			// The link goes to the detail page with bundledetail and bundleid, which processGet
			// dispatches to individualBundleDetail. It shows the state image followed by the
			// Bundle-Name and Bundle-Version headers.
			value[index++] = getStateImage(bundles[i].getState(), mf1) + " <A href=\"" + "/bundlemain?" + "bundledetail&bundleid=" + id + "\">" + dic.get("Bundle-Name") + "(" + dic.get("Bundle-Version") + ") " + "</A>";
			value[index++] = bundles[i].getLocation();

			if (adminBundle.startLevel != null) {
				//Bundle out of sync check..

				boolean outOfSync = isOutofSync(bundles[i], bundles[i].getState());
				// The cell holds the bundle's start level, with a warning image when isOutofSync
				// finds that its state does not match the active start level.
				value[index++] = new Integer(adminBundle.startLevel.getBundleStartLevel(bundles[i])).toString() + ((outOfSync) ? " <img src=\"/staticcontent/installed.gif\" alt=\"" + mf1.getString("BUNDLE_OUT_OF_SYNC") + "\">" : "");
			}

			// Bundle 0, this admin bundle and HTTP service bundles get a disabled checkbox,
			// because the last argument is true. performAction refuses the same three kinds. The
			// checkbox name check<id> is what performAction parses to find the bundle.
			if (bid != 0 && bundles[i] != bc.getBundle() && (!Utils.isHTTPBundle(bundles[i])))
				value[index] =
					HTMLForm.constructInput(
						"checkbox",
						"check" + id,
						"check" + id,
						mf1.getString("BUNDLE_TITLE_DELETION"),
						false);
			else {
				value[index] =
					HTMLForm.constructInput(
						"checkbox",
						"check" + id,
						"check" + id,
						mf1.getString("BUNDLE_TITLE_DELETION"),
						true);
			}
			table.createRow(value);
		}

		HTMLTable table1 = new HTMLTable(0, "non-data");
		// Identical buttons appear above and below the table under different names (start and
		// start1, and so on). processPost treats each pair as the same action.
		table1.createRow(new String[] {
			HTMLForm.constructInput("submit", "start", str_start, str_start, false),
			HTMLForm.constructInput("submit", "stop", str_stop, str_stop, false),
			HTMLForm.constructInput("submit", "update", str_update, str_update, false),
			HTMLForm.constructInput("submit", "uninstall", str_uninstall, str_uninstall, false)
		});

		form.addTable(table1);

		form.addBreak(1);
		form.addTable(table);
		form.addBreak(1);
		HTMLTable table2 = new HTMLTable(0, "non-data");
		table2.createRow(new String[] {
			HTMLForm.constructInput("submit", "start1", str_start, str_start, false),
			HTMLForm.constructInput("submit", "stop1", str_stop, str_stop, false),
			HTMLForm.constructInput("submit", "update1", str_update, str_update, false),
			HTMLForm.constructInput("submit", "uninstall1", str_uninstall, str_uninstall, false)
		});
		form.addTable(table2);
	}

	/**
	 * Writes the detail page for the bundle named by the bundleid parameter. The page has start
	 * level controls, action buttons, registered and used services, exported packages, permissions
	 * and the configuration form. All of its buttons post back to processPost.
	 */
	public void individualBundleDetail(HttpServletRequest req, HttpServletResponse res, MessageFormat mf1) throws IOException, ServletException {
		PrintWriter pw = res.getWriter();

		String path = Utils.constructURI(req, null);
		String id = req.getParameter("bundleid");
		HttpSession session = req.getSession();
		// bundlemsg is a one-shot message set by processPost. It is read and then removed, so it
		// appears only on the next detail page.
		String str = (String) session.getValue("bundlemsg");

		session.removeValue("bundlemsg");

		String msg = mf1.getString("BUNDLE_INVALID_ID");

		//buttons names
		String bname1 = mf1.getString("BUNDLE_START");
		String bname2 = mf1.getString("BUNDLE_STOP");
		String bname3 = mf1.getString("BUNDLE_UPDATE");
		String bname4 = mf1.getString("BUNDLE_UNINSTALL");

		Utils.writeTitle(pw, str == null ? "" : str, mf1.getString("IND_BUNDLES"), mf1.getString("BUNDLE_INFORMATION"), mf1.getString("ADMINISTRATION"), mf1);
		// Set the current bundle.
		org.osgi.framework.Bundle current = null;
		Long longob;

		// A missing or non-numeric id ends the page with the invalid-id message. The id is
		// HTML-encoded because it is echoed back from the request.
		try {
			longob = new Long(id);
		} catch (Throwable e) {
			pw.print(mf1.getString(msg, new Object[] { encodeHTML(id) }));
			return;
		}
		// Get the current bundle
		current = bc.getBundle(longob.longValue());

		// A well-formed id with no installed bundle also ends the page here, after only the title
		// has been written.
		if (current == null) {
			pw.print(mf1.getString(msg, new Object[] { id }));
			return;
		}
		//Now display the bundle in the form

		HTMLForm html = new HTMLForm("POST", path, "_top");

		boolean outOfSync = false;
		int state = current.getState();

		HTMLTable table1 = null;
		if (adminBundle.startLevel != null) {
			outOfSync = isOutofSync(current, state);

			table1 = new HTMLTable(0, "non-data");

			boolean gray = false;
			// The change button is disabled for bundle 0. processPost also refuses a start level
			// change for id 0 with BUNDLE_PROTECTED_SL_ID.
			if (id.equals("0"))
				gray = true;

			// The text field is named bundlesl<id>. The change branch of processPost reads exactly
			// this name, for example bundlesl12 for bundle 12.
			table1.createRow(new String[] {
				HTMLForm.constructLabel(mf1.getString("BUNDLE_SL"), "bundlesl" + id, false),
				HTMLForm.constructText("bundlesl" + id, "5", new Integer(adminBundle.startLevel.getBundleStartLevel(current)).toString(),
				mf1.getString("BUNDLE_BUNDLE_SL")),
				HTMLForm.constructInput("submit", "change", mf1.getString("BUNDLE_CHANGE"), mf1.getString("BUNDLE_CHANGE"), gray)
			});

		}

		HTMLTable table = null;
		table = new HTMLTable(0, "non-data");
		table.createRow(new String[] { mf1.getString("BUNDLE_IDENTITY_COLON"), current.getLocation() });
		table.createRow(new String[] { mf1.getString("BUNDLE_ID_COLON"), id });
		table.createRow(
			new String[] {
				mf1.getString("BUNDLE_STATUS"),
				getStateName(state, mf1)
					+ ((outOfSync)
						? (" <img src=\"/staticcontent/installed.gif\" alt=\"" + mf1.getString("BUNDLE_OUT_OF_SYNC") + "\">") + "(" + mf1.getString("BUNDLE_OUT_OF_SYNC") + ")"
						: "")
			});

		html.addTable(table);

		if (table1 != null)
			html.addTable(table1);
		html.addBreak(1);

		HTMLTable table2 = new HTMLTable(0, "non-data");
		String[] value = new String[1];
		// Protected bundles (id 0, this admin bundle, HTTP service bundles) get all four action
		// buttons disabled, matching the checks in performAction.
		if (id.equals("0") || current == bc.getBundle() || (Utils.isHTTPBundle(current)))
			// this bundle can't be deleted and install
			value[0] =
				new String(
					HTMLForm.constructInput("submit", "start", bname1, bname1, true)
						+ " "
						+ HTMLForm.constructInput("submit", "stop", bname2, bname2, true)
						+ " "
						+ HTMLForm.constructInput("submit", "update", bname3, bname3, true)
						+ " "
						+ HTMLForm.constructInput("submit", "uninstall", bname4, bname4, true));
		else
			value[0] =
				new String(
					HTMLForm.constructInput("submit", "start", bname1, bname1, false)
						+ " "
						+ HTMLForm.constructInput("submit", "stop", bname2, bname2, false)
						+ " "
						+ HTMLForm.constructInput("submit", "update", bname3, bname3, false)
						+ " "
						+ HTMLForm.constructInput("submit", "uninstall", bname4, bname4, false));

		table2.createRow(value);

		html.addTable(table2);
		// The hidden check<id> lets performAction find this bundle when a button is pressed. The
		// hidden "id" makes performAction return that id, and it sends the change branch to the
		// per-bundle start level path.
		html.addInput("hidden", "check" + id, "check" + id, "Hidden", false); //like check<bundleid>
		html.addInput("hidden", "id", id, "Hidden", false);

		html.addBreak(1);

		// add the services which are registered by this bundle
		ServiceReference[] regs = current.getRegisteredServices();
		// Bundles that register nothing get a null array, which fillServiceInformation reports
		// with the BUNDLE_NO_SERVICE message.
		fillServiceInformation(html, regs, mf1.getString("BUNDLE_REGISTERED_SERVICES"), mf1);

		// add services that are refered by this bundle
		regs = current.getServicesInUse();
		fillServiceInformation(html, regs, mf1.getString("BUNDLE_SERVICE_DEPENDENCIES"), mf1);

		// Display the package information
		displayPackageInformation(html, current, mf1);
		//Display the permission information
		displayPermissionInformation(html, current, mf1);
		// Display the configuration information
		try {
			// Wrapped in a catch of Throwable so a failing metatype provider or configuration call
			// still lets the rest of the page, including the action buttons, be printed.
			displayConfigurationInformation(html, current, req, mf1);
		} catch (Throwable t) { // we don't know what type of exception it might be..
			SMFAdminBundle.logError("Unexpected Exception when displaying configuration information", t);
			html.addPlainText(mf1.getString("BUNDLE_UNHANDLED_EXCEPTION"), 1);
		}

		pw.print(html.construct());
	}

	/**
	 * Example: active level 3, bundle level 5 and state ACTIVE gives true, because it runs above
	 * the active level. Bundle level 2, persistently started and only RESOLVED, also gives true.
	 * Bundle level 5 and RESOLVED gives false.
	 */
	private boolean isOutofSync(Bundle bundle, int state) {
		int activeStartLevel = adminBundle.startLevel.getStartLevel();
		boolean outOfSync = false;
		// The bundle is out of sync if its start level is above the active start level
		// but it is neither installed nor resolved,
		// or its start level is within the active start level and it is persistently
		// started but not active.

		if (adminBundle.startLevel.getBundleStartLevel(bundle) > activeStartLevel) {
			if ((state != Bundle.INSTALLED) && (state != Bundle.RESOLVED))
				outOfSync = true;

		} else {
			if ((state != Bundle.ACTIVE) && (adminBundle.startLevel.isBundlePersistentlyStarted(bundle))) {
				outOfSync = true;
			}

		}
		return outOfSync;
	}

	/**
	 * str1 is both the section heading and the argument of the "no service" pattern. Each row
	 * links to the service detail page through the service.id property.
	 */
	private void fillServiceInformation(HTMLForm html, ServiceReference[] regs, String str1, MessageFormat mf1) {
		String[] value;

		if (regs != null) {
			html.addPlainText(str1, 2);
			HTMLTable table1 = new HTMLTable(1, mf1.getString("BUNDLE_SERVICE_SUMMARY"), "servicelist");
			table1.createHeading(new String[] { mf1.getString("BUNDLE_SERVICE_NAMES") });
			for (int w = 0; w < regs.length; w++) {
				StringBuffer ret_str2 = ServiceMain.fillServiceClass(regs[w]);
				// SERVICE_ID is a Long set by the framework on every registered service, so the
				// cast matches what the framework stores.
				String id = ((Long) regs[w].getProperty(org.osgi.framework.Constants.SERVICE_ID)).toString();
				value = new String[] { "<A href=\"" + "/servicemain?" + "servicedetail&id=" + id + "\">" + ret_str2.toString() + "</A>" };
				table1.createRow(value);
			}
			html.addTable(table1);
			html.addBreak(1);
		} else
			html.addPlainText(mf1.getString(mf1.getString("BUNDLE_NO_SERVICE"), new Object[] { str1 }), 2);
	}

	private void displayPackageInformation(HTMLForm html, Bundle current, MessageFormat mf1) {

		// row keeps the table row index in step when a package needs several rows. Row i + row is
		// where package i starts.
		int row = 0; // extra rows added by packages with several importing bundles

		// A null result means the bundle exports no packages, which gives the single "no exported
		// packages" line.
		ExportedPackage[] p = adminBundle.packageAdminService.getExportedPackages(current);
		if (p == null) {
			html.addPlainText(mf1.getString("BUNDLE_NO_EXPORTED_PACKAGES"), 2);
		} else {
			html.addPlainText(mf1.getString("BUNDLE_PACKAGE_INFO"), 2);
			HTMLTable table = new HTMLTable(1, mf1.getString("BUNDLE_PACKAGE_SUMMARY"), "package");
			table.createHeading(new String[] { mf1.getString("BUNDLE_PACKAGE_NAME"), mf1.getString("BUNDLE_IMPORTING_BUNDLES") });

			for (int i = 0; i < p.length; i++) {
				Bundle[] b = p[i].getImportingBundles();

				if (b != null && b.length == 0) {
					table.createRow(new String[] { p[i].getName(), "" });
				} else if (b != null) {
					// The package name cell spans one row per importing bundle. Example: package 0
					// with 3 importers fills rows 0 to 2 and leaves row at 2, so package 1 starts
					// at row 1 + 2 = 3.
					table.setRowSpan(i + row, b.length, 0);

					// The first importer shares the row with the package name. Each later importer
					// gets a one-cell row under the spanning name cell.
					table.createRow(new String[] { p[i].getName(), " <A href=\"" + "/bundlemain?" + "bundledetail&bundleid=" + b[0].getBundleId() + "\">" + b[0].getLocation() + "</A>" });
					for (int j = 1; j < b.length; j++) {
						table.createRow(new String[] { " <A href=\"" + "/bundlemain?" + "bundledetail&bundleid=" + b[j].getBundleId() + "\">" + b[j].getLocation() + "</A>" });
						row++;
					}
				}
			}
			html.addTable(table);
		}
	}

	private void displayPermissionInformation(HTMLForm html, Bundle current, MessageFormat mf1) {

		// With no Permission Admin service the whole permissions section is left out, with no
		// message.
		if (adminBundle.permissionAdminService == null)
			return;
		// Permissions are looked up by the bundle's location string, because that is the key
		// Permission Admin uses. A null result means none are set for that location and gives the
		// "no permission" line.
		PermissionInfo[] perm = adminBundle.permissionAdminService.getPermissions(current.getLocation());
		if (perm == null) {
			html.addPlainText(mf1.getString("BUNDLE_NO_PERMISSION"), 2);
		} else {
			html.addPlainText(mf1.getString("BUNDLE_PERMISSION"), 2);
			HTMLTable table = new HTMLTable(1, mf1.getString("BUNDLE_PERMISSION_SUMMARY"), "permission");
			table.createHeading(new String[] { mf1.getString("TYPE"), mf1.getString("NAME"), mf1.getString("BUNDLE_ACTION") });

			for (int i = 0; i < perm.length; i++) {
				table.createRow(new String[] { perm[i].getType(), perm[i].getName(), perm[i].getActions()});
			}
			html.addTable(table);
		}

	}

	/**
	 * Builds the configuration form from the bundle's metatype information. Each plain pid uses
	 * the object class id as the base id of its field names. Each existing factory configuration
	 * uses its own pid, and the blank new-entry form uses the object class id. processPost must
	 * rebuild the same names to read the fields back.
	 */
	private void displayConfigurationInformation(HTMLForm form, Bundle bundle, HttpServletRequest req, MessageFormat mf) {

		MetaTypeProvider mtp = null;
		String[] pid = null;
		String[] factoryPid = null;
		String servicePid = null;
		// Object class definitions are requested in the language of the page's own message locale.
		String language = mf.getLocale().toString();
		HttpSession session = req.getSession();

		if (adminBundle.metaType == null) {
			form.addPlainText(mf.getString("BUNDLE_NO_METATYPE_SERVICE"), 2);
			return;
		}

		if (adminBundle.configurationAdmin == null) {
			form.addPlainText(mf.getString("BUNDLE_NO_CONFIGURATION_SERVICE"), 2);
			return;
		}

		// A failure to read metatype data is swallowed. mtp or both pid arrays then stay null, and
		// the check below reports that the bundle has no configuration.
		try {
			mtp = adminBundle.metaType.getMetaTypeProvider(bundle);
			pid = adminBundle.metaType.getPids(bundle);
			factoryPid = adminBundle.metaType.getFactoryPids(bundle);
		} catch (Throwable t) {
		} // errors are ignored, the bundle is then shown without configuration

		if ((mtp == null) || ((pid == null) && (factoryPid == null))) {
			form.addPlainText(mf.getString("BUNDLE_NO_CONFIGURATION"), 2);
			return;
		}

		if (pid != null) {
			// Now display the data about MetaType

			for (int i = 0; i < pid.length; i++) {
				//Get all the properties for this bundle and fill in the value for these attributes with default values
				Dictionary dict;
				// fill in the label ..
				// Get the current configuration information
				ObjectClassDefinition od = mtp.getObjectClassDefinition(pid[i], language);
				// Each pid is introduced by the object class name, followed by a table of all its
				// attributes, both required and optional.
				form.addPlainText(od.getName(), 2);
				AttributeDefinition[] ad = od.getAttributeDefinitions(ObjectClassDefinition.ALL);

				try {
					// Properties are read from the configuration bound to the bundle's location.
					// When no properties are stored yet, fillConfigurationInfo receives null and
					// shows defaults.
					dict = adminBundle.configurationAdmin.getConfiguration(pid[i], bundle.getLocation()).getProperties();
				} catch (Throwable t) {
					form.addPlainText(mf.getString("BUNDLE_ERROR_CONFIGURATION"), 2);
					SMFAdminBundle.logError("Exception while getting configuration information for " + pid[i], t);
					// A failed configuration lookup affects only this pid: an error line is shown,
					// the exception is logged, and the loop moves on to the next pid.
					continue;
				}

				fillConfigurationInfo(form, dict, ad, session, od.getID(), mf);

			}

		}

		// next take care of the factory pid

		if (factoryPid != null) {

			// There can be multiple  instances so display this appropriately.
			for (int i = 0; i < factoryPid.length; i++) {

				// Get the current configuration information
				ObjectClassDefinition od = mtp.getObjectClassDefinition(factoryPid[i], language);
				form.addPlainText(od.getName(), 2);
				AttributeDefinition[] ad = od.getAttributeDefinitions(ObjectClassDefinition.ALL);

				Configuration[] config;
				try {
					// Existing factory instances are found with an LDAP filter on
					// service.factoryPID. A null result means there are none yet.
					config = adminBundle.configurationAdmin.listConfigurations("(service.factoryPID=" + factoryPid[i] + ")");
				} catch (Throwable t) {
					form.addPlainText(mf.getString("BUNDLE_ERROR_CONFIGURATION"), 2);
					SMFAdminBundle.logError("Exception while getting configuration information for " + factoryPid[i], t);
					continue;
				}
				if (config != null) {
					for (int k = 0; k < config.length; k++) {
						String identity = config[k].getPid();
						HTMLTable table = new HTMLTable(0, "non-data");
						// Each instance gets a header with its pid and a button named delete<pid>.
						// The add/remove/delete loop in processPost removes the configuration
						// whose pid follows "delete".
						table.createHeading(
							new String[] {
								identity,
								HTMLForm.constructInput("submit", "delete" + identity, mf.getString("DELETE"), mf.getString("DELETE"), false)});
						form.addTable(table);

						fillConfigurationInfo(form, config[k].getProperties(), ad, session, config[k].getPid(), mf);

					}
				} else
					form.addPlainText(mf.getString("BUNDLE_NO_FACTORY_SETTINGS"), 1 + 2 + 1);
				// now add another entry of factory one , which shows like blank
				form.addPlainText("<H3>", 0);
				// The check<object class id> checkbox marks the blank form below as a new
				// instance. processPost creates a factory configuration only when this checkbox is
				// posted.
				form.addLabel(
					mf.getString("BUNDLE_ADD_NEW_SETTING"),
					"check" + od.getID(),
					false);
				form.addInput(
					"checkbox",
					"check" + od.getID(),
					"check" + od.getID(),
					mf.getString("BUNDLE_TITLE_NEWSETTING"),
					false);
				form.addPlainText("</H3>", 0);
				// A null dictionary makes fillConfigurationInfo show default values for the blank
				// new-instance form.
				fillConfigurationInfo(form, null, ad, session, od.getID(), mf);
			}

		}

		//We are done , get ready with the display part.
		form.addBreak(1);

		// The configure button sends every field on the page at once. processPost validates and
		// saves each pid and factory instance in turn.
		form.addInput("submit", "configure", mf.getString("CONFIGURE"), mf.getString("CONFIGURE"), false);

		// the bundle id is needed to process the configuration
		form.addInput("hidden", "bundleID", new Long(bundle.getBundleId()).toString(), "Hidden", false);

	}
	/**
	 * Adds one table of controls per attribute to the form. Single-valued attributes get a text
	 * field or a select. Multi-valued ones get a value list with delete checkboxes and add and
	 * remove buttons. Field names are a prefix plus attribute id plus baseId.
	 */
	private void fillConfigurationInfo(HTMLForm form, Dictionary dict, AttributeDefinition[] ad, HttpSession session, String baseId, MessageFormat mf) {
		String[] val_def;
		String val_com;
		int type,card;
		String identity;
		String name;
		// A null dictionary stands for "no stored configuration", so every lookup below falls
		// through to the defaults.
		if (dict == null)
			dict = new Hashtable();

		HTMLTable table1 = new HTMLTable(0, "non-data");

		for (int i = 0; i < ad.length; i++) {
			val_def = ad[i].getDefaultValue();
			// The stored value is turned into a string for the single-valued controls. It stays
			// null when the dictionary has no entry.
			val_com = dict.get(ad[i].getID()) == null ? null : dict.get(ad[i].getID()).toString();
			final String[] value = ad[i].getOptionValues();
			identity = ad[i].getID();
			type = ad[i].getType();
			card = ad[i].getCardinality();
			name = ad[i].getName();

			//Decide whether to take default value or value dictionary.
			if (card != 0) {
				//Handle the multi valued attribute here
				Vector vec = (Vector) session.getValue(identity + baseId);
				// The entry is removed here and put back at the end, so the session always holds
				// the Vector that this page shows.
				session.removeValue(identity + baseId);
				if (vec == null) {
					if (card < 0) { //take from dictionary
						Vector vec1 = (Vector) dict.get(identity);
						if (vec1 != null) {
							int len = vec1.size();
							vec = new Vector(len);
							for (int k = 0; k < len; k++) {
								// Vector elements are stored as strings so that the remove handler
								// can match them against the values taken from checkbox names.
								vec.add(vec1.get(k).toString());
							}
						}
					} else { // take from dictionary
						Object o = dict.get(identity);
						if (o != null) {
							vec = new Vector();
							// fillVector turns the stored array into strings. On failure a "no
							// class support" row is shown, an empty Vector is saved and the
							// attribute is skipped.
							if (!fillVector(vec, o, type)) {
								table1.createRow(new String[] {mf.getString(mf.getString("BUNDLE_NO_CLASS_SUPPORT"), new Object[] { getTypeString(type) })});
								session.putValue(identity + baseId, vec);
								continue;
							}
						}
					}
					// go for default value ...
					if (vec == null) {
						vec = new Vector();
						// Each default value becomes one list entry. With no defaults the list
						// starts empty.
						if (val_def != null) {
							for (int k = 0; k < val_def.length; k++)
								vec.add(val_def[k]);
						}
					}
				}
				// on the whole we got the value ...
				//Now first add the values as a separate table, then the controls.
				HTMLTable table2 = new HTMLTable(1, mf.getString("BUNDLE_NONSCALAR_TABLE_SUMMARY"), "non-scalar");
				table2.createHeading(new String[] {mf.getString("VALUE"), mf.getString("SELECT")});

				// NOw fill the value
				int val_len = vec.size();
				for (int k = 0; k < val_len; k++) {
					String tmp_val = vec.get(k).toString();
					// Each checkbox is named check + value + attribute id + baseId. Example: value
					// 8080, id port and baseId a.b give check8080porta.b. The remove handler
					// strips the prefix and the suffix to get 8080 back.
					table2.createRow(new String[] {
						tmp_val,
						HTMLForm.constructInput("checkbox", "check" + tmp_val + identity + baseId, "check" + tmp_val + identity + baseId, mf.getString("BUNDLE_TITLE_DELETION"), false)});
				}
				table1.createRow(
					new String[] {"<B>" + name + "</B>", table2.construct()});

				// The add and remove buttons and the text field share the attribute id plus baseId
				// suffix. processPost takes that suffix as the session key of this Vector.
				table1.createRow(
					new String[] {
						HTMLForm.constructInput("submit", "remove" + identity + baseId, mf.getString("REMOVE"), mf.getString("REMOVE"), false) + " " + HTMLForm.constructInput("submit", "add" + identity + baseId, mf.getString("ADD"),
					mf.getString("ADD"), false),
					HTMLForm.constructText("txt" + identity + baseId, "10", "", mf.getString("BUNDLE_ADD_DATA")),
					"(Type = " + getTypeString(type) + ")"});

				// write to session back again
				session.putValue(identity + baseId, vec);

			} else {
				//Handle the single valued attribute here
				val_com = (val_com == null) ? ((val_def == null || val_def.length <= 0) ? "" : val_def[0]) : val_com;

				//check whether optional choices are available
				if ((value == null) || (value.length == 0)) {

					// The text field is named txt + id + baseId, the first name processConfigure
					// tries for a single value.
					table1.createRow(new String[] {
					"<B>"+HTMLForm.constructLabel(name, "txt" + identity + baseId, false)+"</B>",
					HTMLForm.constructText("txt" + identity + baseId, "10", val_com, name),"(Type = " + getTypeString(type) + ")"
					});

				} else {
					//get the option lable
					String[] vec_tmp = ad[i].getOptionLabels();

					// finally construct the select part

					HTMLSelect select = new HTMLSelect("select" + identity + baseId, false, "1");
					// Options are value and label pairs taken from the same index. The option
					// whose value equals the current value is preselected.
					for (int k = 0; k < value.length; k++) {
						// concatenate the options
						if (value[k].equals(val_com))
							select.addOption(value[k], vec_tmp[k], true);
						else
							select.addOption(value[k], vec_tmp[k], false);
					}

					table1.createRow(
						new String[] {
							"<B>"+HTMLForm.constructLabel(name, "select" + identity + baseId, false)+"</B>", select.construct()
							});
				}
			}
		}
		form.addTable(table1);
	}
	/**
	 * Handles the POST request with the privileges of this bundle.
	 **/
	public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {

		// Captured so that processPost and processConfigure can convert form values with the
		// request's encoding.
		this.encoding = req.getCharacterEncoding();
		res.setContentType("text/html;charset=utf-8");

		try {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						processPost(req, res);
						return null;
					}
				});
			} catch (PrivilegedActionException e) {
				throw e.getException();
			}
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			// Unlike doGet, any other exception sends the user back to /smfadmin, unless part of
			// the response has already been sent.
			e.printStackTrace();
			if (!res.isCommitted())
				res.sendRedirect(res.encodeRedirectURL(Utils.constructURI(req, "/smfadmin", null)));
		}

	}

	/**
	 * Exactly one branch runs, chosen by the first matching button name in the order below. Every
	 * branch ends in a redirect to /smfadmin. Before that, "BundleID" is stored when id is not -1
	 * and "bundlemsg" is set from session_message.
	 */
	public void processPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException

	{

		// set common response header
		Utils.setHeader(res);
		PrintWriter pw = res.getWriter();

		// This one Enumeration of parameter names is consumed either by performAction or by the
		// add/remove/delete loop at the end.
		Enumeration list = req.getParameterNames();
		HttpSession session = req.getSession();
		// -1 means no BundleID is stored in the session for the redirect.
		long id = -1;
		// Make sure that we always get the locale and resource bundle from the same place
		// and use the MessageFormat class to create localized strings
		// Get the localized messages from the resource bundle
		MessageFormat mf1 = Utils.getMessageFormat(req, adminBundle);
		// Starts empty. Only the per-bundle start level, configure and fall-through branches
		// change it before it is stored as bundlemsg.
		String session_message = "";
		// Each action accepts both button names, because the list page repeats its buttons above
		// and below the table.
		if ((req.getParameter("start") != null) || (req.getParameter("start1") != null)) {
			// start
			id = performAction(list, 1, mf1);
		} else if ((req.getParameter("stop") != null) || (req.getParameter("stop1") != null)) {
			// stop
			id = performAction(list, 2, mf1);
		} else if ((req.getParameter("update") != null) || (req.getParameter("update1") != null)) {
			// update
			id = performAction(list, 3, mf1);
		} else if ((req.getParameter("uninstall") != null) || (req.getParameter("uninstall1") != null)) {
			// uninstall
			performAction(list, 4, mf1);
		} else if (req.getParameter("install") != null) {
			// The bundle location or URL is converted with the request encoding before
			// Utils.installBundle uses it. The result text goes to the shared message list.
			String identity = Utils.i18nConvert(req.getParameter("bundleidentity"), encoding);
			if (!Utils.isEmptyString(identity)) {
				StringBuffer ret = new StringBuffer();
				Utils.installBundle(bc, identity, ret, mf1);

				// Display here the result message of the installation
				addActionMessage(ret.toString());
			} else
				addActionMessage(mf1.getString("BUNDLE_INSTALL_FAILED"));
		} else 	if (req.getParameter("change") != null) { //Active sl or init sl or bundle sl change..
			StartLevel fwSL = adminBundle.startLevel;
			if (fwSL != null) {
				String message = "";

				//  Differentiate between the bundle SL and from the active and init SL change
				int initSL = -1, activeSL = -1;
				// Only the detail page posts a hidden "id", so its absence means the framework
				// level fields from the list page.
				if (req.getParameter("id") == null) {
					try {
						// If parsing fails, the remaining values stay at -1. Example: activesl
						// "abc" leaves activeSL at -1 and gives BUNDLE_INVALID_ACTIVE_SL. A good
						// activesl with a bad initsl gives BUNDLE_INVALID_INIT_SL.
						activeSL = new Integer(req.getParameter("activesl")).intValue();
						initSL = new Integer(req.getParameter("initsl")).intValue();

					} catch (Throwable t) {
					} // we already set initSL,activeSL to -1.

					//	Check for the validity of the supplied value
					if (activeSL <= 0) {
						message = mf1.getString("BUNDLE_INVALID_ACTIVE_SL");
						addActionMessage(message);
					} else if (initSL <= 0) {
						message = mf1.getString("BUNDLE_INVALID_INIT_SL");
						addActionMessage(message);
					} else {
						//now check whether it can be changed or not.

						if (activeSL != fwSL.getStartLevel()) {
							// this check has to be done only when the slvalue has been changed..

							if (!isProtectedBundleStateAffected(activeSL)) {

								//Time to add theactiveSL  change to internal vector
								synchronized (this) {
									// The session is recorded in SMFAdminBundle.fwActiveSL and
									// marked with an "activeSL" attribute before setStartLevel is
									// called. Both marks are undone only if that call throws.
									SMFAdminBundle.fwActiveSL.add(session.getId());
									session.putValue("activeSL", "yes");
									try {
										fwSL.setStartLevel(activeSL);
									} catch (Exception e) {
										session.removeValue("activeSL");
										SMFAdminBundle.fwActiveSL.remove(session.getId()); //just remove it from the vector
										SMFAdminBundle.logError("Exception while setting FW Active SL", e);
									}
								}
								message = mf1.getString("BUNDLE_ACTIVE_SL_CHANGED");
								addActionMessage(message);

							} else {
								message = mf1.getString("BUNDLE_ACTIVE_SL_NOTCHANGED");
								addActionMessage(message);
							}

						} // close of active sl value change

						// The initial bundle level is compared and applied separately, so it
						// changes even when the active level change was refused.
						if (initSL != fwSL.getInitialBundleStartLevel()) {
							//Time to change the init SL
							fwSL.setInitialBundleStartLevel(initSL);
							message = mf1.getString("BUNDLE_INIT_SL_CHANGED");
							addActionMessage(message);
						}

					}
					// end of normal change of active and initsl ..
				} else {
					// this is a change in Bundle SL within the bundle itself.
					String sId = req.getParameter("id");
					long longid;
					try {
						// A non-numeric id becomes -1. bc.getBundle(-1) finds nothing, so the
						// invalid-id message follows.
						longid = Long.parseLong(sId);
					} catch (Throwable t1) {
						longid = -1;
					}
					// Keeping the id makes the redirect lead back to this bundle's detail page.
					id = longid;
					Bundle reqBundle = bc.getBundle(longid);
					if (reqBundle == null) {
						message = mf1.getString("BUNDLE_INVALID_ID", new Object[] { sId });
						addActionMessage(message);
					} else if (longid == 0) {
						// Sl of protected bundle id 0 is getting changed.
						message = mf1.getString("BUNDLE_PROTECTED_SL_ID", new Object[] { sId });
						addActionMessage(message);
					} else {
						//Now check for sl value
						int bslnum;
						String bsl = req.getParameter("bundlesl" + longid);

						try {
							// A missing or non-numeric level, or any exception from
							// setBundleStartLevel, ends in BUNDLE_INVALID_SL. The value is applied
							// only when it differs from the current level.
							bslnum = new Integer(bsl);
							if (!isProtectedBundleStateAffected(reqBundle, bslnum)) {
								if (bslnum != fwSL.getBundleStartLevel(reqBundle)) {
									fwSL.setBundleStartLevel(reqBundle, bslnum);
									message = mf1.getString(mf1.getString("BUNDLE_BUNDLE_SL_CHANGED"), new Object[] { sId });
									addActionMessage(message);
								}
							} else {
								// The message goes to session_message as well as to the shared
								// list, so the detail page also shows it as bundlemsg.
								session_message = mf1.getString("BUNDLE_SL_NOTCHANGED");
								addActionMessage(session_message);
							}
						} catch (Throwable t2) {
							session_message = mf1.getString("BUNDLE_INVALID_SL");
							addActionMessage(session_message);
						}
					}
				} //-- end of check for particular bundle sl ..
			}

			// ---- below is for configuration part
		} else if (req.getParameter("configure") != null) {
			// we use the session to temporarily hold the selected values.
			long bId = -1;
			org.osgi.framework.Bundle bun = null;
			Long ob = null;
			try {
				// A missing or bad bundleID leaves bId at -1, so the lookup below finds nothing
				// and the user returns with BundleID -1.
				ob = new Long(req.getParameter("bundleID"));
				bId = ob.longValue();
				id = bId;
			} catch (Throwable t) {
			}

			bun = bc.getBundle(bId);

			// Prevention , if someone else is uninstalled  while trying this guy.
			if (bun == null) {
				session.putValue("BundleID", new Long(-1));
				res.sendRedirect(res.encodeRedirectURL(Utils.constructURI(req, "/smfadmin", null)));
				return;
			}

			if (adminBundle.metaType == null) {
				session.putValue("bundlemsg", mf1.getString("BUNDLE_NO_METATYPE_SERVICE"));
				res.sendRedirect(res.encodeRedirectURL(Utils.constructURI(req, "/smfadmin", null)));
				return;
			}

			if (adminBundle.configurationAdmin == null) {
				session.putValue("bundlemsg", mf1.getString("BUNDLE_NO_CONFIGURATION_SERVICE"));
				res.sendRedirect(res.encodeRedirectURL(Utils.constructURI(req, "/smfadmin", null)));
				return;
			}

			MetaTypeProvider mtp = null;
			String[] pid = null;
			String[] factoryPid = null;
			String servicePid = null;
			// The object class definitions are looked up in the language of the Accept-Language
			// header.
			String language = Utils.getLocale(req.getHeader("Accept-Language")).toString();
			try {
				mtp = adminBundle.metaType.getMetaTypeProvider(bun);
				pid = adminBundle.metaType.getPids(bun);
				factoryPid = adminBundle.metaType.getFactoryPids(bun);
			} catch (Throwable t) {
				SMFAdminBundle.logError("Exception while getting MetaData", t);
			}

			// The same "no configuration" test as on the page. The bundle id is kept so the
			// redirect returns to its detail page.
			if ((mtp == null) || ((pid == null) && (factoryPid == null))) {

				session.putValue("bundlemsg", mf1.getString("BUNDLE_NO_CONFIGURATION"));
				// Put the bundle to get onto the previous screen..
				if (bId != -1)
					session.putValue("BundleID", ob);
				res.sendRedirect(res.encodeRedirectURL(Utils.constructURI(req, "/smfadmin", null)));
				return;
			}

			String validateError = null;
			AttributeDefinition[] attr_def;
			if (pid != null) {
				for (int i = 0; i < pid.length; i++) {
					Configuration config;

					Object o2 = null;
					Dictionary preconfigDict;
					try {
						// The configuration bound to the bundle's location is updated in place.
						// With no stored properties an empty table is filled instead.
						config = adminBundle.configurationAdmin.getConfiguration(pid[i], bun.getLocation());
						preconfigDict = config.getProperties();
						if (preconfigDict == null)
							preconfigDict = new Hashtable();
					} catch (Throwable t) {
						session.putValue("bundlemsg", mf1.getString("BUNDLE_ERROR_NO_ACESS"));
						if (bId != -1)
							session.putValue("BundleID", ob);
						res.sendRedirect(res.encodeRedirectURL(Utils.constructURI(req, "/smfadmin", null)));
						return;

					}
					boolean validate = true;
					ObjectClassDefinition od = mtp.getObjectClassDefinition(pid[i], language);
					// Required attributes are checked first and the first failure stops the loop.
					// processConfigure writes each valid value into preconfigDict as it goes.
					attr_def = od.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);

					if (attr_def != null) {
						for (int k = 0; k < attr_def.length; k++) {
							// The base id od.getID() matches the one fillConfigurationInfo used
							// for plain pids, so the txt, select and session names line up.
							session_message = processConfigure(req, attr_def[k], preconfigDict, od.getID(), true, mf1);
							if (Utils.isEmptyString(session_message))
								continue;
							else {
								session_message = mf1.getString(mf1.getString("BUNDLE_VALIDATE_ERROR"), new Object[] { session_message, attr_def[k].getName()});
								validate = false;
								break;
							}
						} //close of for

					}

					// Optional attributes are checked only when all required ones passed. An
					// optional field left empty is not validated.
					if (validate) {
						attr_def = od.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
						if (attr_def != null) {
							for (int k = 0; k < attr_def.length; k++) {
								session_message =
									processConfigure(req, attr_def[k], preconfigDict, od.getID(), false, mf1);
								if (Utils.isEmptyString(session_message))
									continue;
								else {
									session_message = mf1.getString(mf1.getString("BUNDLE_VALIDATE_ERROR"), new Object[] { session_message, attr_def[k].getName()});
									validate = false;
									break;
								}
							} //close of for

						}
					}

					// The configuration is written only when every attribute passed. Otherwise the
					// first error found on the whole page is kept in validateError and nothing is
					// saved for this pid.
					if (validate)
						config.update(preconfigDict);
					else if (validateError == null)
						validateError = session_message;
				}
			}

			if (factoryPid != null) {
				// second round for factory pid

				for (int j = 0; j < factoryPid.length; j++) {

					Configuration config[];
					// common requests
					ObjectClassDefinition od = mtp.getObjectClassDefinition(factoryPid[j], language);
					AttributeDefinition[] req_attr =
						od.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
					AttributeDefinition[] op_attr =
						od.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);

					Object o2 = null;
					try {
						// Existing instances are handled with their own pid as base id, matching
						// the field names built for each instance on the page.
						config =
							adminBundle.configurationAdmin.listConfigurations(
								"(service.factoryPID=" + factoryPid[j] + ")");
					} catch (Throwable t) {
						SMFAdminBundle.logError("Exception in listConfigurations", t);
						// If listing fails, this factory pid is skipped, including its
						// new-instance form.
						continue;
					}
					if (config != null) {
						for (int k = 0; k < config.length; k++) {
							String configPid = config[k].getPid();
							Object o3 = null;
							Dictionary temp_dic;
							boolean validate = true;
							temp_dic = config[k].getProperties();
							if (temp_dic == null)
								temp_dic = new Hashtable();

							if (req_attr != null) {
								for (int l = 0; l < req_attr.length; l++) {

									session_message =
										processConfigure(req, req_attr[l], temp_dic, config[k].getPid(), true, mf1);

									if (Utils.isEmptyString(session_message))
										continue;
									else {
										session_message = mf1.getString(mf1.getString("BUNDLE_VALIDATE_ERROR"), new Object[] { session_message, req_attr[l].getName()});
										validate = false;
										break;
									}
								}
							}
							if (validate && (op_attr != null)) {
								for (int l = 0; l < op_attr.length; l++) {
									session_message =
										processConfigure(req, op_attr[l], temp_dic, config[k].getPid(), false, mf1);
									if (Utils.isEmptyString(session_message))
										continue;
									else {
										session_message = mf1.getString(mf1.getString("BUNDLE_VALIDATE_ERROR"), new Object[] { session_message, op_attr[l].getName()});
										validate = false;
										break;
									}
								}
							}
							if (validate)
								config[k].update(temp_dic);
							else if (validateError == null)
								validateError = session_message;
						}
						// END OF MAIN FOR LOOP
					} //END OF (config<>null)

					// A new factory instance is created only when its checkbox was posted. Its
					// fields use the object class id as base id and are validated into an empty
					// table.
					if (req.getParameter("check" + od.getID()) != null) {
						Dictionary temp_dic = new Hashtable();
						boolean validate = true;
						if (req_attr != null) {
							for (int q = 0; q < req_attr.length; q++) {

								session_message =
									processConfigure(req, req_attr[q], temp_dic, od.getID(), true, mf1);
								if (Utils.isEmptyString(session_message))
									continue;
								else {
									session_message = mf1.getString(mf1.getString("BUNDLE_VALIDATE_ERROR"), new Object[] { session_message, req_attr[q].getName()});
									validate =
										false;
									break;
								}
							}
						}

						if (validate && (op_attr != null)) {
							for (int p = 0; p < op_attr.length; p++) {
								session_message =
									processConfigure(req, op_attr[p], temp_dic, od.getID(), false, mf1);
								if (Utils.isEmptyString(session_message))
									continue;
								else {
									session_message = mf1.getString(mf1.getString("BUNDLE_VALIDATE_ERROR"), new Object[] { session_message, op_attr[p].getName()});
									validate = false;
									break;
								}
							}
						}
						// createFactoryConfiguration runs only after validation passed, so a
						// failing form leaves no new, empty instance.
						if (validate) {
							config =
								new Configuration[] {adminBundle.configurationAdmin.createFactoryConfiguration(factoryPid[j], bun.getLocation())};
							config[0].update(temp_dic);
						} else if (validateError == null)
							validateError = session_message;
					}
				} // END OF SECOND FOR LOOP
			} // END OF (factory pid <> null)
			// The first validation error takes precedence. Otherwise session_message holds the
			// last processConfigure result, which is null when the last check passed.
			if (validateError != null)
				session_message = validateError;
		} else {
			// add, remove or delete buttons of the configuration part
			String baseKey = null;
			boolean remove = false;
			// The first parameter starting with add, delete or remove decides the action, and
			// other names are skipped. Example: addporta.b gives the session key porta.b and
			// appends the posted txtporta.b value to that list.
			while (list.hasMoreElements()) {
				String key = (String) list.nextElement();
				if (key.startsWith("add")) {
					baseKey = key.substring(3);
					Vector addVec = (Vector) session.getValue(baseKey);
					if (addVec != null)
						addVec.add(Utils.i18nConvert(req.getParameter("txt" + baseKey), encoding));
					id = new Long(req.getParameter("bundleID")).longValue();
					break;
				}
				if (key.startsWith("delete")) {
					Configuration[] config;
					try {
						// A null filter lists every configuration, and the one whose pid equals
						// the text after "delete" is deleted. If the listing fails, the loop moves
						// on to the next parameter name.
						config = adminBundle.configurationAdmin.listConfigurations(null);
					} catch (Throwable t) {
						SMFAdminBundle.logError("Unable to get Configuration information", t);
						continue;
					}
					if (config != null) {
						String delPid = key.substring(6);
						for (int k = 0; k < config.length; k++) {
							if (config[k].getPid().equals(delPid))
								config[k].delete();
						}
					}
				} else {
					if (!key.startsWith("remove"))
						continue;
					remove = true;
					baseKey = key.substring(6);
				}
				break;
			}
			// Each checked value is removed from the session list. Example: with baseKey porta.b,
			// the parameter check8080porta.b gives "8080", and Vector.remove takes out the first
			// equal element.
			if (remove) {
				// remove the selected values from the list held in the session
				Vector vec = (Vector) session.getValue(baseKey);
				Enumeration names = req.getParameterNames();
				while (vec != null && names.hasMoreElements()) {
					String key = (String) names.nextElement();
					if (key.startsWith("check") && key.endsWith(baseKey))
						vec.remove(key.substring(5, key.length() - baseKey.length()));
				}
				String sBundleId = req.getParameter("bundleID");
				if (sBundleId != null && sBundleId.length() > 0)
					id = new Long(req.getParameter("bundleID")).longValue();
			}
		}
		// The stored BundleID lets /smfadmin return to the bundle the user was working on.
		if (id != -1)
			session.putValue("BundleID", new Long(id));

		// A null message clears any older bundlemsg. An empty one stays stored and shows nothing.
		if (session_message == null)
			session.removeValue("bundlemsg");
		else
			session.putValue("bundlemsg", session_message);
		res.sendRedirect(res.encodeRedirectURL(Utils.constructURI(req, "/smfadmin", null)));

	}

	/**
	 * Returns true when the requested framework level would drop below the start level of this
	 * admin bundle. It also returns true when it would drop below that of any persistently started
	 * bundle behind a reference in SMFAdminBundle.httpRef. Example: the admin bundle at level 3
	 * and a request of 2 give true.
	 */
	static boolean isProtectedBundleStateAffected(int reqSl) {

		if (reqSl < adminBundle.startLevel.getBundleStartLevel(adminBundle.bc.getBundle()))
			return true;

		Bundle b;

		for (int i = 0; i < SMFAdminBundle.httpRef.size(); i++) {

			// the bundle of the http service reference
			b = ((ServiceReference) SMFAdminBundle.httpRef.get(i)).getBundle();
			// An HTTP service bundle counts only when it is persistently started, because only
			// then does it run at its level.
			if (reqSl < adminBundle.startLevel.getBundleStartLevel(b))
				if (adminBundle.startLevel.isBundlePersistentlyStarted(b)) {
					return true;
				}
		}
		return false;

	}

	/**
	 * Only bundle 0, this admin bundle and HTTP service bundles can be protected. Example: active
	 * level 4, admin bundle at 3 and persistently started, request 6 gives true. With the admin
	 * bundle already at 5 the request is allowed.
	 */
	static boolean isProtectedBundleStateAffected(Bundle b, int reqSl) {

		// for anything other than 0 and http and commadmin..
		if ((b.getBundleId() != 0) && ((b != adminBundle.bc.getBundle()) && (!Utils.isHTTPBundle(b))))
			return false;

		int activeSl = adminBundle.startLevel.getStartLevel();

		// if currently the bundle sl is > active sl, the change is not protected
		if (adminBundle.startLevel.getBundleStartLevel(b) > activeSl) {
			return false;

		}

		if (reqSl > activeSl) {
			if (adminBundle.startLevel.isBundlePersistentlyStarted(b))
			return true;
		}

		return false;

	}

	/**
	 * Reads the posted value of one attribute, validates it and puts the converted object into
	 * dict. It returns null or an empty string on success, or else the error text. req_opt is true
	 * for required attributes.
	 */
	private String processConfigure(HttpServletRequest req, AttributeDefinition atd, Dictionary dict, String baseID, boolean req_opt, MessageFormat mf1) {

		String val_com;
		int type = atd.getType();
		int card = atd.getCardinality();

		HttpSession session = req.getSession();
		String identity = atd.getID();

		if (card == 0) { //No Vector is involvled

			// The text field is tried first and the select only when no txt parameter was posted,
			// mirroring how fillConfigurationInfo names the two controls.
			val_com = Utils.i18nConvert(req.getParameter("txt" + identity + baseID), encoding);
			if (val_com == null)
				val_com = Utils.i18nConvert(req.getParameter("select" + identity + baseID), encoding);
			Object ob = null;
			// before validation make sure req , optiona1 parts are dealt with properly
			// if req_opt =true and val_com=null return error message
			// if req_opt=faluse and val_com =null proceed
			// if req_opt=faluse and val_com <>null proceed
			// if req_opt=true and val_com <>null proceed

			if (req_opt && Utils.isEmptyString(val_com))
				return mf1.getString(mf1.getString("BUNDLE_EMPTY_REQUIRED_ATTRIBUTE"), new Object[] { atd.getName()});
			if (req_opt || (!req_opt && (!Utils.isEmptyString(val_com)))) {
				// AttributeDefinition.validate returns an error text, or null or empty when the
				// value is accepted. An optional value is validated only when something was
				// entered.
				String message = atd.validate(val_com);
				if (!Utils.isEmptyString(message))
					return message;
			} //Optional values are validated only when filled in.

			try {
				// getObject converts the text to the attribute's type. A class missing from the
				// runtime surfaces as NoClassDefFoundError and becomes a user message.
				dict.put(identity, getObject(type, val_com));
			} catch (NoClassDefFoundError noclass) {
				String  message = mf1.getString(mf1.getString("BUNDLE_NO_CLASS"), new Object[] {noclass.getMessage()});

				SMFAdminBundle.logError(message, noclass);
				return message;
			}

		} else {

			//get the vector from the session
			Vector vec = (Vector) session.getValue(identity + baseID);

			// Consumes the session list, so the next detail page rebuilds it from the saved
			// configuration.
			session.removeValue(identity + baseID);

			// With no session list, a required attribute fails only when the dictionary also has
			// no value. Otherwise the stored value is kept.
			if (vec == null)
				return (req_opt && dict.get(identity) == null) ? mf1.getString(mf1.getString("BUNDLE_EMPTY_REQUIRED_ATTRIBUTE"), new Object[] { atd.getName()}) : null;

			int size = vec.size();
			Object ob = null;

			// before validation make sure req , optiona1 parts are dealt with properly
			// if req_opt =true and val_com=null return error message
			// if req_opt=faluse and val_com =null proceed
			// if req_opt=faluse and val_com <>null proceed
			// if req_opt=true and val_com <>null proceed

			if (req_opt || (!req_opt && size > 0)) { // bottom line i dont want to validate optional part if the user didnt click add button
				String vec_val = vec.toString();
				// Vector.toString gives "[a, b]". Stripping the brackets passes "a, b" to validate
				// as one comma-separated string.
				String message = atd.validate(vec_val.substring(1, vec_val.length() - 1));
				if (!Utils.isEmptyString(message))
					return message;
			}
			// Negative cardinality is stored as a Vector of typed objects, and positive
			// cardinality as an array of the matching primitive or object type.
			if (card < 0) {
				Vector com_add = new Vector(size);
				try {
					for (int x = 0; x < size; x++)
						com_add.add(getObject(type, vec.get(x).toString()));
					dict.put(identity, com_add);
				} catch (NoClassDefFoundError noclass) {
					String  message = mf1.getString(mf1.getString("BUNDLE_NO_CLASS"), new Object[] {noclass.getMessage()});
					SMFAdminBundle.logError(message, noclass);
					return message;

				}
			} else {
				switch (type) {
					case AttributeDefinition.STRING :
						String[] s = new String[size];
						for (int x = 0; x < size; x++)
							s[x] = (String) vec.get(x);
						dict.put(identity, s);
						break;
					case AttributeDefinition.LONG :
						long[] l = new long[size];
						for (int x = 0; x < size; x++)
							l[x] = Long.parseLong((String) vec.get(x));
						dict.put(identity, l);
						break;

					case AttributeDefinition.INTEGER :
						int[] i = new int[size];
						for (int x = 0; x < size; x++)
							i[x] = Integer.parseInt((String) vec.get(x));
						dict.put(identity, i);
						break;

					case AttributeDefinition.SHORT :
						short[] shor = new short[size];
						for (int x = 0; x < size; x++)
							shor[x] = Short.parseShort((String) vec.get(x));
						dict.put(identity, shor);
						break;

					case AttributeDefinition.CHARACTER :
						char[] ch = new char[size];
						for (int x = 0; x < size; x++)
							ch[x] = ((String) vec.get(x)).charAt(0);
						dict.put(identity, ch);
						break;

					case AttributeDefinition.BYTE :
						byte[] b = new byte[size];
						for (int x = 0; x < size; x++)
							b[x] = Byte.parseByte((String) vec.get(x));
						dict.put(identity, b);
						break;

					case AttributeDefinition.DOUBLE :
						double[] doub = new double[size];
						for (int x = 0; x < size; x++)
							doub[x] = Double.parseDouble((String) vec.get(x));
						dict.put(identity, doub);
						break;

					case AttributeDefinition.FLOAT :
						float[] flo = new float[size];
						for (int x = 0; x < size; x++)
							flo[x] = Float.parseFloat((String) vec.get(x));
						dict.put(identity, flo);
						break;
					case AttributeDefinition.BIGINTEGER :
						try {
							Object o = null;

							BigInteger[] bigInt = new BigInteger[size];
							for (int x = 0; x < size; x++)
								bigInt[x] = new BigInteger((String) vec.get(x));
							dict.put(identity, bigInt);
						} catch (NoClassDefFoundError noclass) {
						String  	message = mf1.getString(mf1.getString("BUNDLE_NO_CLASS"), new Object[] {noclass.getMessage()});
							SMFAdminBundle.logError(message, noclass);
							return message;
						}

						break;
					case AttributeDefinition.BIGDECIMAL :
						try {
							Object o = null;
							BigDecimal[] bigDecimal = new BigDecimal[size];
							for (int x = 0; x < size; x++)
								bigDecimal[x] = new BigDecimal((String) vec.get(x));
							dict.put(identity, bigDecimal);
						} catch (NoClassDefFoundError noclass) {
						String  	message = mf1.getString(mf1.getString("BUNDLE_NO_CLASS"), new Object[] {noclass.getMessage()});
							SMFAdminBundle.logError(message, noclass);
							return message;
						}

						break;
					case AttributeDefinition.BOOLEAN :
						boolean[] bool = new boolean[size];
						for (int x = 0; x < size; x++)
							bool[x] = Boolean.valueOf((String) vec.get(x)).booleanValue();
						dict.put(identity, bool);
						break;

					default :
						break;
				}

			}
		}

		return null;

	}

	/**
	 * Common function which is used for start,stop,update,uninstall
	 **/

	private long performAction(Enumeration list, int act, MessageFormat mf1) {
		long id = -1;
		String key;
		boolean bFlag = false;
		while (list.hasMoreElements()) {
			key = (String) list.nextElement();
			if (key.equalsIgnoreCase("id")) {
				bFlag = true;

			}
			if (key.startsWith("check")) {
				String temp = key.substring(5);
				try {
					id = Long.parseLong(temp);
				} catch (NumberFormatException e) {
					continue;
				}
				Bundle bundle = bc.getBundle(id);
				// Bundle 0, this admin bundle and HTTP service bundles get a message instead of
				// the action, the same set the pages show as disabled.
				if (id == 0 || bundle == bc.getBundle() || Utils.isHTTPBundle(bundle)) {
					addActionMessage(mf1.getString(mf1.getString(""), new Object[] { bundle.getLocation()}));

				} else {
					addActionMessage(Utils.bundleAction(bundle, act, mf1));
				}
			}

		}

		if (bFlag)
			return id;
		else
			return -1;

	}
	
/**
 * Returns an image tag whose alt text is the localized state name. STARTING and STOPPING share one
 * image. An unknown state gives its hexadecimal value and a colon, without an image.
 */
private String getStateImage(int state,MessageFormat mf1){
		StringBuffer ret_str1=new StringBuffer("<img src=\"/staticcontent");
		switch (state) {
				
			case Bundle.INSTALLED      :
				ret_str1.append("/installed.gif\" alt=\"" + mf1.getString("BUNDLE_INSTALLED") + "\">");
				break;
			case Bundle.RESOLVED        :
				ret_str1.append("/resolved.gif\" alt=\"" + mf1.getString("BUNDLE_RESOLVED") + "\">");
				break;
			case Bundle.STARTING       :
				ret_str1.append("/temporary.gif\" alt=\"" + mf1.getString("BUNDLE_STARTING") + "\">");
				break;
			case Bundle.STOPPING       :
				ret_str1.append("/temporary.gif\" alt=\"" + mf1.getString("BUNDLE_STOPPING") + "\">");
				break;
			case Bundle.ACTIVE         :
				ret_str1.append("/running.gif\" alt=\"" + mf1.getString("BUNDLE_RUNNING") + "\">");
				break;

			default :
				return Integer.toHexString(state) + ":";

		}
		return ret_str1.toString();
	}
/**
 * Localized state name used on the detail page. An unknown state falls back to its hexadecimal
 * value.
 */
private String getStateName(int state,MessageFormat mf1){
			switch (state) {
				
			case Bundle.INSTALLED      :
				return mf1.getString("BUNDLE_INSTALLED");
				
			case Bundle.RESOLVED       :
				return mf1.getString("BUNDLE_RESOLVED");
				
			case Bundle.STARTING       :
				return mf1.getString("BUNDLE_STARTING");

			case Bundle.STOPPING       :
				return mf1.getString("BUNDLE_STOPPING");

			case Bundle.ACTIVE         :
				return mf1.getString("BUNDLE_RUNNING");

			default :
				return Integer.toHexString(state);

			}

		}
		/**
		 * Type label shown next to configuration fields. An unknown type code is shown as its
		 * number.
		 */
		private String getTypeString(int type) {
			switch (type) {
				case AttributeDefinition.STRING :
					return "String";
				case AttributeDefinition.LONG :
					return "Long";
				case AttributeDefinition.INTEGER :
					return "Integer";
				case AttributeDefinition.SHORT :
					return "Short";
				case AttributeDefinition.CHARACTER :
					return "Character";
				case AttributeDefinition.BYTE :
					return "Byte";
				case AttributeDefinition.DOUBLE :
					return "Double";
				case AttributeDefinition.FLOAT :
					return "Float";
				case AttributeDefinition.BIGINTEGER :

					return "BigInteger";
				case AttributeDefinition.BIGDECIMAL :

					return "BigDecimal";
				case AttributeDefinition.BOOLEAN :
					return "Boolean";

				default :
					return "" + type;

			}

		}

		/**
		 * A null or empty string is returned unchanged, without conversion. Otherwise the text is
		 * parsed into the wrapper type for the attribute type. For CHARACTER only the first
		 * character is used.
		 */
		private Object getObject(int type, String str) throws NoClassDefFoundError {
			if (Utils.isEmptyString(str))
				return str;
			switch (type) {
				case AttributeDefinition.STRING :
					return str;
				case AttributeDefinition.LONG :
					return new Long(str);
				case AttributeDefinition.INTEGER :
					return new Integer(str);
				case AttributeDefinition.SHORT :
					return new Short(str);
				case AttributeDefinition.CHARACTER :
					return new Character(str.charAt(0));
				case AttributeDefinition.BYTE :
					return new Byte(str);
				case AttributeDefinition.DOUBLE :
					return new Double(str);
				case AttributeDefinition.FLOAT :
					return new Float(str);
				case AttributeDefinition.BIGINTEGER :
					return new BigInteger(str);
				case AttributeDefinition.BIGDECIMAL :
					return new BigDecimal(str);
				case AttributeDefinition.BOOLEAN :
					return new Boolean(str);

				default :
					return str;

			}
		}
		/**
		 * Turns a stored array of the type's form (positive cardinality) into strings appended to
		 * vec. It returns false for an unknown type, or when a class is missing, after clearing
		 * vec.
		 */
		private boolean fillVector(Vector vec, Object ob, int type) {
			try {
				switch (type) {

					case AttributeDefinition.STRING :
						String[] s = ((String[]) ob);
						for (int j = 0; j < s.length; j++)
							vec.add(s[j]);
						break;
					case AttributeDefinition.LONG :
						long[] l = ((long[]) ob);
						for (int j = 0; j < l.length; j++)
							vec.add(new Long(l[j]).toString());
						break;

					case AttributeDefinition.INTEGER :
						int[] i = ((int[]) ob);
						for (int j = 0; j < i.length; j++)
							vec.add(new Integer(i[j]).toString());
						break;

					case AttributeDefinition.SHORT :
						short[] shor = ((short[]) ob);
						for (int j = 0; j < shor.length; j++)
							vec.add(new Short(shor[j]).toString());
						break;

					case AttributeDefinition.CHARACTER :
						char[] c = ((char[]) ob);
						for (int j = 0; j < c.length; j++)
							vec.add(new Character(c[j]).toString());
						break;

					case AttributeDefinition.BYTE :
						byte[] b = ((byte[]) ob);
						for (int j = 0; j < b.length; j++)
							vec.add(new Byte(b[j]).toString());
						break;

					case AttributeDefinition.DOUBLE :
						double[] doub = ((double[]) ob);
						for (int j = 0; j < doub.length; j++)
							vec.add(new Double(doub[j]).toString());
						break;

					case AttributeDefinition.FLOAT :
						float[] f1 = ((float[]) ob);
						for (int j = 0; j < f1.length; j++)
							vec.add(new Float(f1[j]).toString());
						break;
					case AttributeDefinition.BIGINTEGER :

						BigInteger[] bi = ((BigInteger[]) ob);
						for (int j = 0; j < bi.length; j++)
							vec.add(bi[j].toString());
						break;

					case AttributeDefinition.BIGDECIMAL :

						BigDecimal[] bigDec = ((BigDecimal[]) ob);
						for (int j = 0; j < bigDec.length; j++)
							vec.add(bigDec[j].toString());
						break;

					case AttributeDefinition.BOOLEAN :
						boolean[] boo = ((boolean[]) ob);
						for (int j = 0; j < boo.length; j++)
							vec.add(new Boolean(boo[j]).toString());
						break;

					default :
						return false;

				}
			} // catches missing classes such as BigInteger and BigDecimal
			catch (NoClassDefFoundError noclass) {
				SMFAdminBundle.logError("Missing Class", noclass);
				vec.clear();
				return false;

			}
			return true;
		}

		/**
		 * The trailing newline puts each message on its own line in the list page's text area.
		 */
		public static void addActionMessage(String message) {
			displayMessage.add(message + "\n");
		}

		/**
		 * Escapes the five characters that carry meaning in HTML. Example: a<b"c becomes
		 * a&lt;b&quot;c. Null is passed through.
		 */
		private static String encodeHTML(String s) {
			if (s == null)
				return null;
			StringBuffer buf = new StringBuffer(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
					case '&' :
						buf.append("&amp;");
						break;
					case '<' :
						buf.append("&lt;");
						break;
					case '>' :
						buf.append("&gt;");
						break;
					case '"' :
						buf.append("&quot;");
						break;
					case '\'' :
						buf.append("&#39;");
						break;
					default :
						buf.append(c);
				}
			}
			return buf.toString();
		}

		/**
		 * Numbers messages by their 1-based position and prints them newest first. With three
		 * messages the output runs 3, 2, 1, each through the BUNDLE_ADMIN_MSG pattern.
		 */
		private String getDisplayMessage(MessageFormat mf1) {
			StringBuffer buff = new StringBuffer();
			for (int i = displayMessage.size() - 1; i >= 0; i--) {
				buff.append(mf1.getString(mf1.getString("BUNDLE_ADMIN_MSG"), new Object[] { new Integer(i + 1).toString(), (String) displayMessage.get(i)}));
			}

			return buff.toString();
		}
}
