/*
 * Reads application properties once, at construction, to choose a mode and a list of product IDs,
 * then gathers two URIs, an availability flag and a preloaded image for each product in parallel
 * arrays. The menu stays disabled when the mode property is missing, off or unknown, or when no
 * listed ID passes the whitelist. show() reports the app language to Tracker and puts MenuCanvas
 * on the display. The static instance, available and productCount fields expose the results to
 * other code.
 */
package unnamed;

import game.MOHApp;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MoreGamesMenu
{

	public MenuCanvas menu = null;
	private Tracker tracker = null;
	public MOHApp app = null;
	public Image[] images = null;
	public String[] products = null;
	public String[] buyUris = null;
	public String[] catUris = null;
	public static boolean[] available = null;
	public boolean enabled = false;
	public byte mode = 0;
	public static MoreGamesMenu instance = null;
	public static int productCount = 0;

	public MoreGamesMenu(MOHApp theApp)
	{
		// The static instance is the most recently constructed menu.
		this.instance = this;
		this.app = theApp;
		this.tracker = new Tracker();
    	this.menu = new MenuCanvas();
		this.loadConfig();
    }

    /***
     * Loads product information from the application properties.
     */
    private void loadConfig()
    {
    	String implementation = this.app.readProperty( "MG_Impl" );
    	if (implementation == null) return;

        // Only "off" is compared case-sensitively, but any other spelling falls to the final
        // return anyway; mode 1 is static, 2 wap and 3 wapstatic.
        if (implementation.equals( "off" )) return;
        else if (implementation.toLowerCase().equals( "static" )) this.mode = 1;
        else if (implementation.toLowerCase().equals( "wap" )) this.mode = 2;
        else if (implementation.toLowerCase().equals( "wapstatic" )) this.mode = 3;
        else return;

        this.products = this.parseProducts( this.app.readProperty( "MG_PRODUCTS" ) );
        if ((this.products == null) || (this.products.length <= 0))
        {
        	this.enabled = false;
        	return;
        }
        // Counts only whitelisted IDs, since parseProducts drops the rest.
        this.productCount = this.products.length;
        this.enabled = true;

        // create array of links and images:
        this.images = new Image[ this.products.length ];
        this.buyUris = new String[ this.products.length ];
        this.catUris = new String[ this.products.length ];
        this.available = new boolean[ this.products.length ];
        for (int i = 0; i < this.products.length; i++ )
        {
        	this.buyUris[i] = this.app.readProperty( "MG_BUYURI_" + this.products[i] );
        	this.catUris[i] = this.app.readProperty( "MG_CATURI_" + this.products[i] );
			// in WAP mode a product without any URI is unavailable:
			if ((this.buyUris[i] == null) && (this.catUris[i] == null) && (this.mode == 2))
        		this.available[i] = false;
        	else this.available[i] = true;
			// A missing or unreadable image leaves a null entry and does not stop the loop.
			try
			{  // try to preload the image:
				this.images[i] = Image.createImage( "/moregames/" + this.products[i].toLowerCase() + ".png" );
			}
			catch (Exception e) {}
        }
    }

    /***
     * Splits the comma-separated MG_PRODUCTS value and keeps the known product IDs.
     */
    private String[] parseProducts( String commaSeparatedIDs )
    {
    	// Null or empty input returns null, which loadConfig treats as disabled.
    	if ((commaSeparatedIDs == null) || (commaSeparatedIDs.equals( "" ))) return null;
    	String item = null;
    	Vector container = new Vector();
  		do
   		{
   			if (commaSeparatedIDs.indexOf( ',' ) != -1)
   			{
    			item = commaSeparatedIDs.substring( 0, commaSeparatedIDs.indexOf( ',' ) );
    			// Wrapping the item in commas forces a whole-token match; for example
    			// "TET,XYZ,SMC" yields TET and SMC, while a padded " SMC" or the empty tail after
    			// a trailing comma is rejected.
    			if (",TET,FNR,SMC,".indexOf( "," + item + "," ) != -1) container.addElement( item );
    			commaSeparatedIDs = commaSeparatedIDs.substring( commaSeparatedIDs.indexOf( ',' ) + 1 );
   			}
   			else
   			{
   				item = commaSeparatedIDs;
    			if (",TET,FNR,SMC,".indexOf( "," + item + "," ) != -1) container.addElement( item );
    			commaSeparatedIDs = null;
   			}
    	} while (commaSeparatedIDs != null);
		String[] array = new String[ container.size() ];
		for (int i = 0; i < array.length; i++ )
			array[i] = (String)container.elementAt( i );
		return array;
    }

    public final void show()
    {
		// The language is tracked before the canvas starts and is shown.
		this.tracker.track( this.app.getLanguage() );
    	this.menu.startCanvas();
    	this.app.display.setCurrent( this.menu );
    }

}
