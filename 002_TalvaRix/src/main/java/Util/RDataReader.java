/*
 * Parses a bundled resource into a jagged string table, decoding each field as UTF-8 and grouping
 * fields into rows; the one-argument form splits on spaces and newlines.
 */
package Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class RDataReader 
{
	/**
	 * Returns -1 on an I/O error as well as at end of stream, so a read failure simply ends the
	 * table.
	 */
	private static int ReadNext( InputStream inputStream )
	{
		int character = -1;
		try
			{
			character = inputStream.read();
			}
		catch( IOException e )
			{
			e.printStackTrace();
			}
		return character;
	}
	
	public static String [][] ReadTable( String aResourceName )
	{
		return ReadTable( aResourceName, ' ', '\n' );
	}
	
	public static String [][] ReadTable( String aResourceName, char aDelim1, char aDelim2 )
	{
		// Names without a leading slash resolve against the java/lang package, so callers pass
		// absolute paths such as "/custom/id".
		InputStream inputStream = new Object().getClass().getResourceAsStream( aResourceName );

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int ch = 0;
		
		Vector all 		= new Vector();
		Vector current 	= new Vector();
		try
		{
		while( true )
			{
			ch = ReadNext( inputStream );
			
			if( ch != aDelim1 && ch != aDelim2 && ch != -1 ) 
				{
				// CR and LF never enter a field, so CRLF text ends rows at LF and stray CRs
				// vanish.
				if( ch != 13 && ch != 10 )
					{
					buffer.write( ch );
					}
				continue;
				}
			
			//
			// Found separator
			//
			if( buffer.size() > 0 )
				{
				// Empty fields are dropped: "a  b" yields ["a","b"], not an empty middle entry.
				try{ current.addElement( new String( buffer.toByteArray(), "UTF-8" ) ); }
				catch( Exception e ) { e.printStackTrace(); }
				}
			buffer.reset();
			
			if( ch == aDelim1 )
				{
				continue;
				}
			
			String [] elements = new String[ current.size() ];
			
			for( int i = 0; i < current.size(); i++ )
				{
				elements[ i ] = (String) current.elementAt( i );
				}
			all.addElement( elements );
			current.removeAllElements();
			
			// The row is appended before this check, so text ending in a newline gives a final
			// empty row: "1 2\n" becomes [["1","2"],[]].
			if( ch == -1 ) break;
			}
		}
		finally
			{
			if( inputStream != null )
				{
				try{ inputStream.close(); }
				catch( IOException e ) { e.printStackTrace(); }
				}
			}
		
		String [][] res = new String[all.size()] [];
		
		for( int i = 0; i < all.size(); i++ )
			{
			res[ i ] = (String[]) all.elementAt( i );
			}
		
		return res;
	}
}
