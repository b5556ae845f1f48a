/*
 * Records one markup name and which of four modes it supports: view, help, edit and configure. All
 * four flags start false.
 */
package com.ibm.wps.portletUtil.deployment.util;

public class PortletMarkupData
    extends PortletMarkupXmlDocument {
    
    private final static String COPYRIGHT =  "@copyright module";

    private String name;
    private boolean view;
    private boolean help;
    private boolean edit;
    private boolean configure;

    public String getName() { return name; }
    public void setName( String data ) { this.name = data; }
    public void setView( boolean data ) { this.view = data; }
    public void setHelp( boolean data ) { this.help = data; }
    public void setEdit(boolean data ) { this.edit = data; }
    public void setConfigure( boolean data ) { this.configure = data; }
    public boolean isView() { return view; }
    public boolean isEdit() { return edit; }
    public boolean isHelp() { return help; }
    public boolean isConfigure() { return configure; }
    public PortletMarkupData() { }
    /**
     * Copies all five fields, giving a separate entry with the same name and flags.
     */
    public PortletMarkupData( PortletMarkupData data ) {
        this();
        this.name = data.getName();
        this.view = data.isView();
        this.help = data.isHelp();
        this.edit = data.isEdit();
        this.configure = data.isConfigure();
    }
    /**
     * Adds itself to pd's markup vector while being built, so no separate addMarkupInfo call is
     * needed; calling it twice with the same pd adds two entries.
     */
    public PortletMarkupData( PortletData pd, String name ) {
        this();
        this.name = name;
        pd.addMarkupInfo( this );
    }
}
