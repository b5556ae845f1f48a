/*
 * Serves an HTML administration page for the running VM through the OSGi HTTP service, and manages
 * its own registration as the bundle starts and stops. On start it listens for HttpService events
 * and tries to obtain a service at once. When a service is obtained it registers this same object
 * as the servlet, and when that service goes away, or the bundle stops, the servlet is withdrawn
 * before the reference is released. GET requests dispatch on the Action parameter to pages for
 * threads, thread groups, system properties, garbage collection and memory spaces, the last
 * through MemorySpaceTools. POST requests carry the forms those pages generate: create or remove a
 * memory space, or move a thread.
 */
package com.ibm.osg.vmadmin;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogService;

/**
 * One instance plays three roles: bundle activator, service listener for HttpService events, and
 * the servlet that publishServlet registers by passing this.
 */
public class RemoteVmAdmin extends HttpServlet implements BundleActivator, ServiceListener {
   /**
    * Set in start and cleared in stop; log and obtainHttpService dereference it, so they may only
    * run between those two calls.
    */
   private BundleContext context;

   /**
    * Reference to the HttpService being tracked. While it is non-null, obtainHttpService does
    * nothing, so at most one service is used at a time; serviceChanged compares unregistering
    * references against it.
    */
   private ServiceReference httpRef;
   /**
    * Service object fetched from httpRef, or null when getService returned nothing; getHttpService
    * hands it to publishServlet and withdrawServlet.
    */
   private HttpService httpProvider;
   /**
    * Guards the check-and-set of httpRef and httpProvider in obtainHttpService and
    * releaseHttpService.
    */
   private Object httpServiceLock = new Object();

   /**
    * Alias used for registration and for every link on the pages; the form actions spell out
    * "/RemoteVmAdmin" separately, so changing this value means editing those forms as well.
    */
   public static final String SERVLET_NAME = "/RemoteVmAdmin";

   /**
    * The listener filter from start restricts events to HttpService registrations; MODIFIED events
    * fall through both branches and are ignored.
    */
   public void serviceChanged( ServiceEvent event ) {
      if ( event.getType() == ServiceEvent.REGISTERED ) {
         // Safe to call for every registration, because obtainHttpService returns without action
         // while a service is already held.
         obtainHttpService();
      }
      else if ( event.getType() == ServiceEvent.UNREGISTERING ) {
         // Other HttpService instances may come and go; only the one this servlet is registered
         // with needs teardown.
         if ( event.getServiceReference().equals( httpRef ) ) {
            // Withdraw must come before release, because withdrawServlet finds the service through
            // httpProvider, which releaseHttpService sets to null.
            withdrawServlet();
            releaseHttpService();
         }
      }
   }


   public void start( BundleContext context ) throws Exception {
      this.context = context;
      // Builds the filter "(objectClass=" + HttpService class name + ")". The Class is resolved
      // once through classForName and cached in the static httpServiceClass; if it cannot be
      // loaded, start fails with NoClassDefFoundError.
      String httpFilter = new StringBuffer().append("(objectClass=")
                                            .append( ( httpServiceClass == null ? httpServiceClass = classForName( "org.osgi.service.http.HttpService" ) : httpServiceClass ).getName() )
                                            .append(")")
                                            .toString();

      // The listener is added before the direct lookup, so a service that registers between the
      // two steps is not missed. If both paths fire, the httpRef check in obtainHttpService keeps
      // the servlet from being registered twice.
      context.addServiceListener( this, httpFilter );
      obtainHttpService();
   }

   public void stop( BundleContext context ) throws Exception {
      // Removing the listener first stops a late REGISTERED event from obtaining a service again
      // while teardown runs.
      context.removeServiceListener( this );
      // Same order as in serviceChanged: unregister the alias while httpProvider is still set,
      // then unget the service.
      withdrawServlet();
      releaseHttpService();
      this.context = null;
   }



   /**
    * Every page shares one HTML header and footer; the branch chosen by Action writes the body,
    * and most branches end with links back to the parent page and the main menu.
    */
   protected void doGet(
                        HttpServletRequest request,
                        HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/html; charset=UTF-8");
      PrintWriter writer = response.getWriter();
      // Built from the request and used for every displayed string on the page.
      MsgUtil msgUtil = new MsgUtil( request );

      writer.println("<html>\n"
                     + "<head>\n"
                     + "<title>" + msgUtil.getString( "RemoteVmAdmin.Target_VM_Administration_7" ) + "</title>\n"
                     + "</head>\n"
                     + "<body>\n");

      String action = request.getParameter( "Action" );
      if ( action == null ) // Null action means just print top-level menu
      {
         writer.print( "<H4>" );
         try {
            // The local host name is resolved on each request. The VM, OS and architecture come
            // from system properties, with localized "unknown" text when a property is absent.
            writer.print( msgUtil.getString( "RemoteVmAdmin.Connected_to__11",
                                             InetAddress.getLocalHost().getHostName(),
                                             System.getProperty( "java.vm.name", msgUtil.getString( "RemoteVmAdmin.unknown_vm_15" ) ) + "/"
                                             + System.getProperty( "os.name", msgUtil.getString( "RemoteVmAdmin.unknown_os_18" ) ) + "/"
                                             + System.getProperty( "os.arch", msgUtil.getString( "RemoteVmAdmin.unknown_architecture_21" ) ) ) );
         }
         catch ( UnknownHostException e ) {
            // When the host name cannot be resolved, the same VM/OS/architecture string is shown
            // under a message without a host.
            writer.print( msgUtil.getString( "RemoteVmAdmin.Connected_to_unknown_host_12",
                                               System.getProperty( "java.vm.name", msgUtil.getString( "RemoteVmAdmin.unknown_vm_15" ) ) + "/"
                                             + System.getProperty( "os.name", msgUtil.getString( "RemoteVmAdmin.unknown_os_18" ) ) + "/"
                                             + System.getProperty( "os.arch", msgUtil.getString( "RemoteVmAdmin.unknown_architecture_21" ) ) ) );
         }
         writer.println( "</H4>" );
         try {
            // Only probes whether the memory space class can be loaded: if it loads, the menu
            // entry becomes a link; otherwise it is plain text followed by a message naming the
            // class.
            Class.forName( "com.ibm.oti.vm.MemorySpace" );
            writer.println( "<a href=\"" + SERVLET_NAME + "?Action=memspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_25" ) + "</big></b></a><br>" );
         }
         catch ( ClassNotFoundException cnfe ) {
            writer.println( "<big>" + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_25" ) + "</big> " + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_26", "com.ibm.oti.vm.MemorySpace" ) + "<br>" );
         }
         writer.println( "<a href=\"" + SERVLET_NAME + "?Action=threads\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Threads_28" ) + "</big></b></a><br>" );
         writer.println( "<a href=\"" + SERVLET_NAME + "?Action=props\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Properties_30" ) + "</big></b></a><br>" );
         writer.println( "<a href=\"" + SERVLET_NAME + "?Action=gc\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Run_Garbage_Collection_32" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "memspace" ) ) {
         writer.println( "<h3>" + msgUtil.getString( "RemoteVmAdmin.<h3>Memory_and_Memory_Spaces_</h3>_34" ) + "</h3>" );
         // The request, the value 10 and the writer are passed straight to MemorySpaceTools, which
         // writes the memory listing itself.
         MemorySpaceTools.printMemoryInfo( request, 10, writer );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=creatememspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Create_Memory_Space_36" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=removememspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Remove_Memory_Space_38" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "creatememspace" ) ) {
         generateMsCreateForm(request, writer );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=memspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_25" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "removememspace" ) ) {
         generateMsRemoveForm(request, writer );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=memspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_25" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "memspacedetail" ) ) {
         // This page writes only navigation links.
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=memspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_25" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "msclasses" ) ) {
         String spaceName = request.getParameter( "spacename" );
         MemorySpaceTools.listClassesInMemorySpace(request, writer, spaceName );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=memspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_25" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "msobjects" ) ) {
         // Output comes only from printMemorySpaceObjects; no navigation links are added here.
         MemorySpaceTools.printMemorySpaceObjects(request, writer );
      }

      else if ( action.equals( "mspointers" ) ) {
         String spaceName = request.getParameter( "spacename" );
         // The space name comes from the query string and is looked up by MemorySpaceTools before
         // the listing is written.
         MemorySpaceTools.listReferencesFrom(request, writer, MemorySpaceTools.getMemorySpace( spaceName ) );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=memspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_25" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "msrefs" ) ) {
         String spaceName = request.getParameter( "spacename" );
         // Same lookup as the mspointers page; the value 4 is passed through unchanged to
         // listReferencesTo.
         MemorySpaceTools.listReferencesTo(request, writer, MemorySpaceTools.getMemorySpace( spaceName ), 4 );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=memspace\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Memory_Spaces_25" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "movethread" ) ) {
         String threadName = request.getParameter( "threadname" );
         // GET only shows the move form; submitting it POSTs the same Action, which doPost routes
         // to moveThreadAction.
         MemorySpaceTools.generateThreadMoveForm(request, writer, threadName );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=threads\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Threads_28" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "stopthread" ) ) {
         String threadName = request.getParameter( "threadname" );
         // Stopping is done as a move: the confirmation form posts Action movethread with the
         // space name Quarantine.
         confirmThreadStop(request, writer, threadName );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=threads\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Threads_28" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "threads" ) ) {
         writer.println( "<p><h3>" + msgUtil.getString( "RemoteVmAdmin.Threads_28" ) + ":</h3>" );
         printThreadInfo(request, writer );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "props" ) ) {
         writer.println( "<p><h3>" + msgUtil.getString( "RemoteVmAdmin.System_Properties_105" ) + ":</h3>" );
         printSystemProperties( writer );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else if ( action.equals( "gc" ) ) {
         writer.println( "<p><h3>" + msgUtil.getString( "RemoteVmAdmin.Garbage_Collection_109" ) + ":</h3>" );
         gc(request, writer );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "?Action=gc\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Run_Again_111" ) + "</big></b></a><br>" );
         writer.println( "<p><a href=\"" + SERVLET_NAME + "\"><b><big>" + msgUtil.getString( "RemoteVmAdmin.Main_Menu_40" ) + "</big></b></a><br>" );
      }

      else { // Illegal value
         // Unknown Action values produce only this message between the header and the footer.
         writer.println( msgUtil.getString( "RemoteVmAdmin.Illegal___Action___parameter._114" ) );
      }

      writer.println("</body>\n"
                     + "</html>\n");
      // Flushes the response so the whole page is sent to the client.
      writer.flush();
   }



   /**
    * Only the Allow header is set; the response has no body.
    */
   protected void doOptions( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
      response.setHeader( "Allow", "GET, HEAD, OPTIONS, TRACE, POST" );
   }


   protected void doPost(
                         HttpServletRequest request,
                         HttpServletResponse response)
      throws ServletException, IOException
   {
      response.setContentType("text/html; charset=UTF-8");
      PrintWriter writer = response.getWriter();
      MsgUtil msgUtil = new MsgUtil( request );
      writer.println("<html>\n"
                     + "<head>\n"
                     + "<title>" + msgUtil.getString( "RemoteVmAdmin.Target_VM_Administration_119" ) + "</title>\n"
                     + "</head>\n"
                     + "<body>\n");
      // Only the three form actions are handled; any other value yields a page containing just the
      // header and the footer.
      String action = request.getParameter( "Action" );
      if ( action.equals( "creatememspace" ) ) {
         createMemSpaceAction( writer, request );
      }
      else if ( action.equals( "removememspace" ) ) {
         removeMemSpaceAction( writer, request );
      }
      else if ( action.equals( "movethread" ) ) {
         moveThreadAction( writer, request );
      }
      writer.println("</body>\n"
                     + "</html>\n");
      writer.flush();
   }

   /**
    * Generate a form to create a new memory space.
    */


   protected void generateMsCreateForm(HttpServletRequest request, PrintWriter writer ) {
      // Both checkboxes start checked, and browsers submit a checked box as "on", so an unchanged
      // form makes createMemSpaceAction use its default sizes and ignore the text fields.
      MsgUtil msgUtil = new MsgUtil( request );
      writer.println( "<H4>" + msgUtil.getString( "RemoteVmAdmin.Create_a_Memory_Space_125" ) + ":</H4>" );
      // The form posts back to this servlet, where doPost routes it by the hidden Action field.
      writer.println( "<FORM action=\"/RemoteVmAdmin\" method=post>" );
      writer.println( "<INPUT type=hidden name=Action value=creatememspace>" );
      writer.println( msgUtil.getString( "RemoteVmAdmin.Name_for_new_memory_space_129" ) + "<INPUT type=text name=spacename size=16><br>" );
      writer.println( msgUtil.getString( "RemoteVmAdmin.Tenure_segment_size_130" ) + "(<INPUT type=checkbox checked name=tenuredefault>default) <INPUT type=text name=tenuresize size=16><br>" );
      writer.println( msgUtil.getString( "RemoteVmAdmin.Allocation_segment_size_131" ) + "(<INPUT type=checkbox checked name=allocdefault>default) <INPUT type=text name=allocsize size=16><br>" );
      writer.println( "<INPUT type=submit value=Submit>" );
      writer.println( "</FORM>" );
   }

   /**
    * Generate a form to remove a memory space.
    * @param writer the writer on which to generate output
    */

   static void generateMsRemoveForm(HttpServletRequest request, PrintWriter writer ) {
      MsgUtil msgUtil = new MsgUtil( request );

      writer.println( "<H4>" + msgUtil.getString( "RemoteVmAdmin.Remove_a_Memory_Space_134" ) + ":</H4>" );
      writer.println( "<FORM action=\"/RemoteVmAdmin\" method=post>" );
      writer.println( "<INPUT type=hidden name=Action value=removememspace>" );
      writer.println( msgUtil.getString( "RemoteVmAdmin.Name_of_space_to_remove___138" ) );
      writer.println( "<SELECT name=spacename size=1>" );
      // The names are fetched once and fill both lists, so the space to remove and the remnants
      // space are chosen from the same set.
      String[] spaceNames = MemorySpaceTools.getMemorySpaceNames();
      for( int i = 0; i < spaceNames.length; i++ ) {
         writer.println( "<OPTION>" + spaceNames[ i ] +  "</OPTION>" );
      }
      writer.println( "</SELECT><br>" );
      writer.println( msgUtil.getString( "RemoteVmAdmin.Name_of_remnants_space_(optional)_<br>_143" ) + ":<br>" );
      // A list with size 5 has no option selected by default, and the browser omits an unselected
      // list from the submission. removeMemSpaceAction then receives a null remnantsname.
      writer.println( "<SELECT name=remnantsname size=5>" );
      for( int i = 0; i < spaceNames.length; i++ ) {
         writer.println( "<OPTION>" + spaceNames[ i ] +  "</OPTION>" );
      }
      writer.println( "</SELECT><br>" );
      writer.println( "<INPUT type=submit value=Submit>" );
      writer.println( "</FORM>" );
   }

   /**
    * Confirm that the user wants to stop the selected thread.
    * @param writer the writer on which to generate output
    * @param threadName the name of the thread to stop
    */

   protected void confirmThreadStop(HttpServletRequest request, PrintWriter writer, String threadName ) {
      MsgUtil msgUtil = new MsgUtil( request );
      // The thread name comes from the query string and is escaped both in the heading and in the
      // quoted hidden value, so quotes or angle brackets in a name cannot break the markup.
      writer.println( "<H4>" + msgUtil.getString( "RemoteVmAdmin.<H4>Sentence_thread___165", escapeHtml( threadName ) ) + "</H4>" );
      writer.println( "<FORM action=\"/RemoteVmAdmin\" method=post>" );
      writer.println( "<INPUT type=hidden name=Action value=movethread>" );
      writer.println( "<INPUT type=hidden name=threadname value=\"" + escapeHtml( threadName ) + "\">" );
      // The fixed target space that turns this "stop" into a move handled by moveThreadAction.
      writer.println( "<INPUT type=hidden name=spacename value=Quarantine>" );
      writer.println( "<INPUT type=submit value=Submit>" );
      writer.println( "</FORM>" );
   }

   /**
    * Print a confirmation message after the create form has been used.
    * Also prints the data that was set on the form.
    * @param writer the writer on which to generate output
    * @param request the servlet interface object from which to obtain
    *    the form data passed by the client
    */

   protected void createMemSpaceAction( PrintWriter writer, HttpServletRequest request ) {
      // Both segment sizes start at 200000 and are replaced only when the matching default box was
      // not submitted as "on".
      final int DEFAULT_SIZE = 200000;
      int tenureSegmentSize = DEFAULT_SIZE;
      int allocateSegmentSize = DEFAULT_SIZE;

      MsgUtil msgUtil = new MsgUtil( request );

      String tenuredefault = request.getParameter( "tenuredefault" );
      // An unchecked box is omitted by the browser, so a null or non-"on" value means the text
      // field decides. For example, tenuredefault "on" with allocdefault absent and allocsize
      // "65536" gives tenure 200000 and allocation 65536.
      if ( ( tenuredefault == null ) || !( tenuredefault.equals( "on" ) ) ) {
         String tenuresize = request.getParameter( "tenuresize" );
         try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text
            // such as "12k"; the error is shown and the method returns before any space is
            // created.
            tenureSegmentSize = Integer.parseInt( tenuresize );
         }
         catch ( NumberFormatException nfe ) {
            writer.println( msgUtil.getString( "RemoteVmAdmin.Bad_tenure_segment_size___178", escapeHtml( tenuresize ) ) + "<br>" );
            return;
         }
      }

      String allocdefault = request.getParameter( "allocdefault" );
      if ( ( allocdefault == null ) || !( allocdefault.equals( "on" ) ) ) {
         String allocsize = request.getParameter( "allocsize" );
         try {
            allocateSegmentSize = Integer.parseInt( allocsize );
         }
         catch ( NumberFormatException nfe ) {
            writer.println( msgUtil.getString( "RemoteVmAdmin.Bad_allocate_segment_size___183", escapeHtml( allocsize ) ) + "<br>" );
            return;
         }
      }

      // A null result from createMemorySpace is reported as a failure; any other result counts as
      // success.
      if ( MemorySpaceTools.createMemorySpace( request.getParameter( "spacename" ),
                                               tenureSegmentSize,
                                               allocateSegmentSize ) == null )  {
         writer.println( msgUtil.getString( "RemoteVmAdmin.Failed_on_MemorySpaceException.<br>_186" ) + "<br>" );
      }
      else {
         writer.println( msgUtil.getString( "RemoteVmAdmin.Created_Memory_Space___187", escapeHtml( request.getParameter( "spacename" ) ) ) + "<br>" );
      }
      // The request details are echoed whether or not creation succeeded. Absent parameters pass
      // through escapeHtml as null.
      writer.println( "<br>" + msgUtil.getString( "RemoteVmAdmin.<br>Request_details_<br>_190" ) + ":<br>");
      writer.println( msgUtil.getString( "RemoteVmAdmin.Name___191", escapeHtml( request.getParameter( "spacename" ) ) ) + "<br>");
      writer.println( msgUtil.getString( "RemoteVmAdmin.Tenure_default___194", escapeHtml( request.getParameter( "tenuredefault" ) ) ) + "<br>");
      writer.println( msgUtil.getString( "RemoteVmAdmin.Tenure_size___197", escapeHtml( request.getParameter( "tenuresize" ) ) ) + "<br>");
      writer.println( msgUtil.getString( "RemoteVmAdmin.Allocate_default___200", escapeHtml( request.getParameter( "allocdefault" ) ) ) + "<br>");
      writer.println( msgUtil.getString( "RemoteVmAdmin.Allocate_size___203", escapeHtml( request.getParameter( "allocsize" ) ) ) + "<br>");
   }

   /**
    * Print a confirmation message after the remove form has been used.
    * @param writer the writer on which to generate output
    * @param request the servlet interface object from which to obtain
    *    the form data passed by the client
    */

   protected void removeMemSpaceAction( PrintWriter writer, HttpServletRequest request ) {
      String spacename = request.getParameter( "spacename" );
      String remnantsname = request.getParameter( "remnantsname" );
      MsgUtil msgUtil = new MsgUtil( request );

      // A null spacename means the parameter was missing; removal is then not attempted.
      if ( spacename == null ) {
         writer.println( msgUtil.getString( "RemoteVmAdmin.Must_enter_name_for_space_to_remove._208" ));
      }
      else if ( !MemorySpaceTools.removeMemorySpace( spacename, remnantsname ) ) {
         if ( remnantsname == null ) {
            writer.println( msgUtil.getString( "RemoteVmAdmin._without_remnants_space._210", escapeHtml( spacename ) ) );
         }
         else {
            writer.println( msgUtil.getString( "RemoteVmAdmin._with_remnants_space__211", escapeHtml( spacename ), escapeHtml( remnantsname ) ) );
         }
      }
      else {
         writer.println( msgUtil.getString( "RemoteVmAdmin.Memory_Space___212", escapeHtml( spacename ) ) );
      }
   }

   /**
    * Move a thread to another memory space.
    * @param writer the writer on which to generate output
    * @param request the servlet interface object from which to obtain
    *    the form data passed by the client
    */

   static void moveThreadAction( PrintWriter writer, HttpServletRequest request )
      throws RuntimeException
   {
      // Both names come from the posted form; for a stop request spacename is Quarantine.
      String threadName = request.getParameter( "threadname" );
      String spaceName = request.getParameter( "spacename" );

      try {
         // Looks up the space and the thread by name, then makes that space current for the
         // thread. A RuntimeException from any of these calls is rethrown unchanged to the servlet
         // container, and the confirmation line is not written.
         MemorySpaceTools.setCurrentMemorySpaceFor(
                                                   MemorySpaceTools.getMemorySpace( spaceName ),
                                                   TestTools.getThread( threadName ) );
      }
      catch( RuntimeException re ) {
         throw re;
      }

      // Reached only when the move completed without an exception.
      writer.println( new MsgUtil( request ).getString( "RemoteVmAdmin.Thread___222", escapeHtml( threadName ), escapeHtml( spaceName ) ) );
   }

   /**
    * Replaces the five HTML-significant characters with entities; for example a<b & "c" becomes
    * a&lt;b &amp; &quot;c&quot;. A null input returns null, so callers can pass absent parameters
    * directly.
    */
   private static String escapeHtml( String text ) {
      if ( text == null ) {
         return null;
      }
      // Sized to the input length; the buffer grows when entities lengthen the text.
      StringBuffer buffer = new StringBuffer( text.length() );
      for ( int i = 0; i < text.length(); i++ ) {
         char c = text.charAt( i );
         switch ( c ) {
            case '&': buffer.append( "&amp;" ); break;
            case '<': buffer.append( "&lt;" ); break;
            case '>': buffer.append( "&gt;" ); break;
            case '"': buffer.append( "&quot;" ); break;
            case '\'': buffer.append( "&#39;" ); break;
            default: buffer.append( c );
         }
      }
      return buffer.toString();
   }


   /**
    * Output an HTML table describing the current threads.
    */

   protected void printThreadInfo(HttpServletRequest request, PrintWriter writer ) {

      // The thread group table is written first, so the threads page shows two tables in that
      // order.
      printThreadGroupInfo(request, writer );
      MsgUtil msgUtil = new MsgUtil( request );

      writer.println( "<p><table border>\n"
                      + "<caption align=top>" + msgUtil.getString( "RemoteVmAdmin.Threads_28" ) + "</caption>" );

      writer.println( "</thead><tr align=center>" );
      writer.println( "<th>" + msgUtil.getString( "RemoteVmAdmin.ThreadType_296" ) + "</th>" );
      writer.println( "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.Name_1" )
                      + "</th>"
                      + "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.ThreadGroup_1" )
                      + "</th>"
                      + "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.Prio_1" )
                      + "</th>"
                      + "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.State_1" )
                      + "</th>"
                      + "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.Memory_Space_1" )
                      + "</th>" );
      writer.println( "<th>" + msgUtil.getString( "RemoteVmAdmin.Operations_298" ) + "</th>" );
      writer.println( "</thead></tr>" );

      // Threads are sorted by TestTools before the rows are written; the width arguments to
      // TestTools.toString differ for each column.
      Thread[] threads = TestTools.getAllThreads();
      TestTools.sort( threads );
      for ( int i = 0; i < threads.length; i++ ) {
         Thread thread = threads[ i ];
         writer.println( "<tr align=center>" );
         writer.println( "<th>" + TestTools.toString( TestTools.simpleClassName( thread ), 20 ) + "</th>" );
         writer.println( "<td>" + TestTools.toString( thread.getName(), 21 ) + "</td>" );
         writer.println( "<td>" + TestTools.toString( thread.getThreadGroup().getName(), 14 ) + "</td>" );
         writer.println( "<td>" + TestTools.toString( new Integer( thread.getPriority() ), 3 ) + "</td>" );
         writer.println( "<td>" + TestTools.threadState(request, thread ) + "</td>" );
         // The memory space name is evaluated while the cell string is built, before println. If
         // that lookup throws, nothing from this block has been printed for the row, and the catch
         // supplies the two remaining cells and closes the row.
         try {
            writer.println(  "<td>" + MemorySpaceTools.getCurrentMemorySpaceNameFor( thread ) + "</td>" );
            // The thread name is placed in the query string as is, and the movethread and
            // stopthread branches of doGet read it back from there.
            writer.println(  "<td>"
                             + "<a href=\"" + SERVLET_NAME + "?Action=movethread&threadname=" + thread.getName() + "\">"
                             + msgUtil.getString( "RemoteVmAdmin.move_315" )
                             + "</a>"
                             + ", <a href=\"" + SERVLET_NAME + "?Action=stopthread&threadname=" + thread.getName() + "\">"
                             + msgUtil.getString( "RemoteVmAdmin.stop_317" )
                             + "</a></td>" );
            writer.println( "</tr>" );
         }
         catch( Throwable t ) {
            writer.println( "<td>" + msgUtil.getString( "RemoteVmAdmin.<td>Base</td>_319" ) + "</td>" );
            writer.println( "<td>" + msgUtil.getString( "RemoteVmAdmin.<td>N/A</td>_320" ) + "</td>" );
            writer.println( "</tr>" );
         }
      }
      writer.println( "</table>" );
   }


   /**
    * Print out a list of the current thread groups
    */

   protected void printThreadGroupInfo(HttpServletRequest request, PrintWriter writer ) {
      // Groups are sorted the same way as the threads before the table is written.
      ThreadGroup[] threadGroups = TestTools.getAllThreadGroups();
      TestTools.sort( threadGroups );

      MsgUtil msgUtil = new MsgUtil( request );

      writer.println( "<table border>\n"
                      + "<caption align=top>"
                      + msgUtil.getString( "RemoteVmAdmin.<table_border>_n<caption_align_top>Thread_Groups</caption>_322" )
                      + "</caption>" );
      writer.println( "</thead><tr align=center>" );
      writer.println( "<th>" + msgUtil.getString( "RemoteVmAdmin.<td>ThreadGroupType</td>_324" ) + "</th>" );
      writer.println( "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.Name_1" )
                      + "</th>"
                      + "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.ParentGroup_1" )
                      + "</th>"
                      + "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.MaxP_1" )
                      + "</th>"
                      + "<th>"
                      + msgUtil.getString( "RemoteVmAdmin.Threads_28" )
                      + "</th>" );
      writer.println( "</thead></tr>" );

      for ( int i = 0; i < threadGroups.length; i++ ) {
         ThreadGroup threadGroup = threadGroups[ i ];
         // activeCount estimates the threads in this group and all its subgroups, while enumerate
         // with false copies only the group's direct threads and returns how many it wrote. The
         // column therefore shows direct/estimate: a group with 2 direct threads and 8 in
         // subgroups shows 2/10.
         int threadCount = threadGroup.activeCount();
         Thread[] currentThreads = new Thread[ threadCount ];
         int actualThreadCount = threadGroup.enumerate( currentThreads, false );

         ThreadGroup parent = threadGroup.getParent();
         String parentName;
         // Only the root group has no parent.
         if ( parent == null ) {
            parentName = "-none-";
         }
         else {
            parentName = parent.getName();
         }

         writer.println( "<tr align=center>" );
         writer.println( "<th>" + TestTools.toString( TestTools.simpleClassName( threadGroup ), 20 ) + "</th>" );
         writer.println( "<td>" + TestTools.toString( threadGroup.getName(), 21 ) + "</td>" );
         writer.println( "<td>" + TestTools.toString( parentName, 14 ) + "</td>" );
         writer.println( "<td>" + TestTools.toString( new Integer( threadGroup.getMaxPriority() ), 3 ) + "</td>" );
         writer.println( "<td>"
                         + TestTools.toString( new Integer( actualThreadCount ), 4 )
                         + "/"
                         + TestTools.toString( String.valueOf( threadCount ),6 )
                         + "</td>" );
         writer.println( "</tr>" );
      }
      writer.println( "</table>" );
   }

   /**
    * Two passes over the property names: the first counts them to size the array, the second fills
    * it. The keys are then sorted and each is printed with its current value.
    */
   protected void printSystemProperties( PrintWriter writer ) {
      int size = 0;
      int i = 0;

         writer.println( "<blockquote>" );
         Enumeration keys = System.getProperties().propertyNames();
         while ( keys.hasMoreElements() ) {
            keys.nextElement();
            size++;
         }
         String[] array = new String[ size ];

         Enumeration keys2 = System.getProperties().propertyNames();
         while ( keys2.hasMoreElements() ) {
            String key = (String) keys2.nextElement();
            array[ i++ ] = key;
         }

         TestTools.sort( array );

         for ( int j = 0; j < size; j++ ) {
            writer.println( " " + array[ j ] + " = " + System.getProperty( array[ j ] ) + "<br>" );
         }
         writer.println( "</blockquote>" );
      return;
   }

   /**
    * Reports free memory around TestTools.thoroughGc and the difference. For example, 1000000
    * before and 3500000 after shows a gain of 2500000; the gain can be zero or negative when other
    * threads allocate during the collection.
    */
   protected void gc(HttpServletRequest request, PrintWriter writer ) {
      long freeBefore = Runtime.getRuntime().freeMemory();
      gc();

      long freeAfter = Runtime.getRuntime().freeMemory();
      MsgUtil msgUtil = new MsgUtil( request );
      writer.println( msgUtil.getString( "RemoteVmAdmin.Free_memory_before_GC__347", TestTools.toString( new Long( freeBefore ), 9 ) ) + "<br>" );
      writer.println( msgUtil.getString( "RemoteVmAdmin.Free_memory_after_GC__349", TestTools.toString( new Long( freeAfter ), 10 ) ) + "<br>" );
      writer.println( msgUtil.getString( "RemoteVmAdmin.Memory_gained_with_GC__351", TestTools.toString( new Long( freeAfter - freeBefore ), 9 ) ) + "<br>" );
   }


   /**
    * Read without httpServiceLock; it returns whatever obtainHttpService or releaseHttpService
    * last stored.
    */
   HttpService getHttpService() {
      return httpProvider;
   }

   /**
    * Looks up the LogService on each call and always ungets it in the finally block. When no log
    * service is available, the message is dropped without output.
    */
   void log( int level, String message, Throwable t ) {
      ServiceReference logRef;
      LogService logService;
      if ( ( logRef = context.getServiceReference( "org.osgi.service.log.LogService" ) ) != null
           && ( logService = (LogService) context.getService( logRef ) ) != null )
      {
         try {
            logService.log( level, "RemoteVmAdminAgent: " + message, t );
         }
         finally {
            context.ungetService( logRef );
         }
      }
   }

   private void gc() {
      TestTools.thoroughGc();
   }

   /**
    * The reference and the service are assigned inside the condition. If getService returns null,
    * httpRef stays set with no provider, so no servlet is published and later registrations are
    * ignored until that reference unregisters.
    */
   private void obtainHttpService() {
      synchronized ( httpServiceLock ) {
         if ( httpRef == null ) {
            if ( ( httpRef = context.getServiceReference( "org.osgi.service.http.HttpService" ) ) != null
                 && ( ( httpProvider = (HttpService) context.getService( httpRef ) ) != null ) )
            {
               // Runs while httpServiceLock is held, so the servlet is registered before another
               // thread can release the service.
               publishServlet();
            }
         }
      }
   }

   private void publishServlet() {
      HttpService httpService;
      if ( ( httpService = getHttpService() ) != null ) {
         try {
            // Registers this object with no init parameters and a MyHttpContext. Any failure is
            // logged as an error and not rethrown, so bundle start still succeeds.
            httpService.registerServlet( SERVLET_NAME, this, null, new MyHttpContext() );
            log( LogService.LOG_DEBUG, "RemoteVmAdminAgent published", null );
         }
         catch ( Exception e ) {
            log( LogService.LOG_ERROR, new MsgUtil().getString( "RemoteVmAdmin.Error_publishing_servlet_360" ), e );
         }
      }
   }


   /**
    * ungetService is called only when getService had returned an object; both fields are cleared
    * afterwards, so a later obtainHttpService can pick up a new service.
    */
   private void releaseHttpService() {
      synchronized ( httpServiceLock ) {
         if ( httpRef != null ) {
            if ( httpProvider != null ) {
               context.ungetService( httpRef );
            }
            httpRef = null;
            httpProvider = null;
         }
      }
   }

   private void withdrawServlet() {
      HttpService httpService;
      if ( ( httpService = getHttpService() ) != null ) {
         try {
            // HttpService.unregister throws IllegalArgumentException for an alias that is not
            // registered, for example when publishServlet had failed; that case is logged as a
            // warning.
            httpService.unregister( SERVLET_NAME );
            log( LogService.LOG_DEBUG, "Web interface withdrawn", null );
         }
         catch ( IllegalArgumentException e ) {
            log( LogService.LOG_WARNING, new MsgUtil().getString( "RemoteVmAdmin.Could_not_unregister_Web_interface_362" ), e );
         }
      }
   }

   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError with the same message, so
    * the lookup can be used inside the expression in start.
    */
   static Class classForName( String className ) {
      try {
         return ( Class.forName( className ) );
      }
      catch ( ClassNotFoundException cnfe ) {
         throw new NoClassDefFoundError( cnfe.getMessage() );
      }
   }

   /**
    * Static cache for the HttpService Class, filled on the first start and shared by all
    * instances.
    */
   static Class httpServiceClass;
}
