/*
 * Holds a panel entry (id, title, subtitle, two logo URLs, a public flag and its Link list) and
 * converts it to and from org.json. fromJSONArray builds one Panel per array element, sets
 * isPublic first and then calls fromJSONObj. fromJSONObj copies present keys through the setters,
 * so logo paths get resolved, and builds nested links with loadLinks. toJSON writes only id, title
 * and subtitle, so logos, links and the public flag do not survive a round trip.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Panel implements JSONenabled, Serializable {

    private static final long serialVersionUID = -8560539171367651467L;

    public static String TAG = "PANEL";

    protected long id;
    protected String title;
    protected String subTitle;

    protected String panelDetailsLogo;
    protected String listLogo;
    private boolean isPublic;


    /**
     * Stays null until a "links" key is read, so getLinks can return null.
     */
    protected List<Link> links = null;

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks( List<Link> links ) {
        this.links = links;
    }

    public String getPanelDetailsLogo() {
        return panelDetailsLogo;
    }

    /**
     * Applies the same rule as fixLogoUrl: a value starting with '/' gets the fixed API host
     * prepended, so "/img/a.png" becomes the host followed by "/img/a.png". Absolute URLs, null
     * and empty strings are stored as given.
     */
    public void setPanelDetailsLogo( String panelDetailsLogo ) {
        this.panelDetailsLogo = panelDetailsLogo;
        if( !Utils.stringIsNullOrEmpty( panelDetailsLogo ) ) {
            if( panelDetailsLogo.charAt( 0 ) == '/' ) {
                this.panelDetailsLogo = "http://api.panelhost.example" + panelDetailsLogo;
            }
        }
    }

    public String getListLogo() {
        return listLogo;
    }

    public void setListLogo( String listLogo ) {
        this.listLogo = fixLogoUrl( listLogo );
    }

    // Relative logo paths are resolved against the API host
    private String fixLogoUrl( final String listLogo ) {
        String url = listLogo;
        // Checking for null or empty first keeps charAt(0) from throwing.
        if( !Utils.stringIsNullOrEmpty( url ) ) {
            if( url.charAt( 0 ) == '/' ) {
                url = "http://api.panelhost.example" + url;
            }
        }

        return url;
    }

    public long getId() {
        return id;
    }

    public void setId( long id ) {

        this.id = id;

    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getSubtitle() {
        return subTitle;
    }

    public void setSubtitle( String subTitle ) {
        this.subTitle = subTitle;
    }

    @Override
    public String toJSON() {
        JSONObject panel = new JSONObject();
        try {
            panel.put( "id", this.id );
            panel.put( "title", this.title );
            // subTitle is written under "name", the same key fromJSONObj reads it from.
            panel.put( "name", this.subTitle );
        } catch ( JSONException jse ) {
            Utils.printLog( TAG, "Error converting to JSONObject: " + jse.toString(), 'e' );
        }

        return panel.toString();
    }

    @Override
    public void fromJSON( String jsonString, String type ) {
        try {
            JSONObject json = new JSONObject( jsonString );
            fromJSONObj( json, null );
        } catch ( JSONException jse ) {
            Utils.printLog( TAG, "Error decoding JSON: " + jse.toString(), 'e' );
        }

    }

    /**
     * The list is replaced before parsing starts. A JSONException on a later element leaves the
     * links parsed so far in place and propagates to the caller, where fromJSONObj catches it.
     */
    public void loadLinks( JSONArray jsa ) throws JSONException {
        int numLinks = jsa.length();
        this.links = new ArrayList<Link>();
        for ( int i = 0; i < numLinks; i++ ) {
            JSONObject nextLink = jsa.getJSONObject( i );
            Link nLink = new Link();
            nLink.fromJSONObj( nextLink, null );
            links.add( nLink );
        }

    }

    @Override
    public void fromJSONObj( JSONObject jsonObj, String type ) {
        // A missing key leaves its field untouched. isPublic is never read from JSON, so it keeps
        // whatever fromJSONArray or setIsPublic set.
        try {

            if( jsonObj.has( "id" ) ) {
                setId( jsonObj.getLong( "id" ) );
            }

            if( jsonObj.has( "title" ) ) {
                setTitle( jsonObj.getString( "title" ) );
            }

            if( jsonObj.has( "name" ) ) {
                setSubtitle( jsonObj.getString( "name" ) );
            }

            if( jsonObj.has( "largeMobileLogoURL" ) ) {
                setPanelDetailsLogo( jsonObj.getString( "largeMobileLogoURL" ) );
            }

            if( jsonObj.has( "mobileLogoURL" ) ) {
                setListLogo(jsonObj.getString( "mobileLogoURL" ));
            }

            if( jsonObj.has( "links" ) ) {
                loadLinks( jsonObj.getJSONArray( "links" ) );
            }

            Utils.printLog( TAG, "Loaded panel:" + this.toJSON(), 'e' );
        } catch ( JSONException jse ) {
            Utils.printLog( TAG, "Error decoding JSON: " + jse.toString(), 'e' );
        }

    }

    /**
     * Non-object elements are logged and skipped, and the logged numPanels is the full array
     * length. Every panel built in one call gets the same isPublic value.
     */
    public static List<Panel> fromJSONArray( JSONArray jarray, boolean isPublic ) {
        int numPanels = jarray.length();
        ArrayList<Panel> panels = new ArrayList<Panel>();
        for ( int i = 0; i < numPanels; i++ ) {
            try {
                JSONObject nextPanelJO = jarray.getJSONObject( i );
                Panel nextPanel = new Panel();
                nextPanel.setIsPublic( isPublic );
                nextPanel.fromJSONObj( nextPanelJO, null );
                panels.add( nextPanel );
            } catch ( JSONException e ) {
                Utils.printLog( TAG, e.toString(), 'e' );
            }
        }

        Utils.printLog( TAG, numPanels + " Panels Loaded", 'i' );
        return panels;
    }


    public void setIsPublic(final boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean getIsPublic() {
        return isPublic;
    }


}
