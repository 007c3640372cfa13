/*
 * Manages four media players, three one-shot AMR clips and a looping MIDI theme, all created when
 * the shared instance is first obtained. The public Play methods go through playSound, which
 * checks the disable flag and the stored sound option, stops every player, then starts the
 * requested one unless it is already playing.
 */
package Util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class RSound
	{
	private Player iPlayer[] = new Player[4];
	private int iLastSoundNum = -1;
	
	public boolean soundDisabled = false;
	
	private static RSound iInstance;
	
	public static RSound Sound()
		{
		if( iInstance == null )
			{
			iInstance = new RSound();
			}
		return iInstance;
		}
	
	private RSound()
		{
		for( int i = 0; i < iPlayer.length; i++ )
			{
			Load( i );
			}
		}
	
	public void StopAll()
		{
		for( int i = 0; i < iPlayer.length; i++ )
			{
			// Deallocate returns a player to the realized state, and a later start prefetches it
			// again; null players from a failed load are skipped by the catch.
			try{ iPlayer[ i ].stop(); iPlayer[ i ].deallocate(); }
			catch( Exception e ) {}
			}
		}
	
	public void Play( int aNum )
		{
		if( soundDisabled ) return;

		try
			{
			iPlayer[ aNum ].start();
			}
		catch( Exception e )
			{
			e.printStackTrace();
			}
		}
	
	private String [] Info( int aIndex )
		{
		switch( aIndex )
			{
			case 0:
			case 1:
			// Indices 0 to 2 map to "/0.amr", "/1.amr" and "/2.amr".
			case 2: return new String[] { "/" + aIndex + ".amr", "audio/amr" };
			case 3: return new String[] { "/theme.mid", "audio/midi" };
			default: return null;
			}
		}
	
	public Player Load( int aNum )
		{
		// If sound is disabled while players are being created, the slot stays null and later Play
		// calls fail inside their catch.
		if( soundDisabled ) return null;
		
		try
			{
			String [] info = Info( aNum );
			System.out.println( "### " + info[ 1 ] + " ###" );
			InputStream inputStream = getClass().getResourceAsStream( info[ 0 ] );
			iPlayer[ aNum ] = Manager.createPlayer( inputStream, info[ 1 ] );
			// A loop count of -1 repeats the theme until stopped; clips play once.
			if( aNum == 3 ) iPlayer[ aNum ].setLoopCount( -1 );
			else			iPlayer[ aNum ].setLoopCount( 1 );
			iPlayer[ aNum ].realize();
			}
		catch( Exception e )
			{
			e.printStackTrace();
			return null;
			}
		
		return iPlayer[ aNum ];
		}
	
	private void playSound( int aNum )
		{
		if( soundDisabled ) return;
		
		RPersistentDataKeeper options = RPersistentDataKeeper.PersistentData();

		int optValue = options.OptionValue( RPersistentDataKeeper.EOptionSound );
		optValue = options.OptionValue( RPersistentDataKeeper.EOptionSound );
		// A stored sound option of 1 means silence; any other value lets sounds play.
		if( optValue == 1 ) return;
		
		// The state check keeps a repeated request from restarting a sound that is still playing.
		if( iPlayer[ aNum ] != null && iPlayer[ aNum ].getState() != Player.STARTED )
			{
			StopAll();
			Play( aNum );
			}
		}
	
	public void PlayMusic()
		{
		playSound( 3 );
		}

	public void PlayKick()
		{
		playSound( 0 );
		}

	public void PlayCheer()
		{
		playSound( 1 );
		}
	
	public void PlayCrowd()
		{
		}

	public void PlayWhistle()
		{
		playSound( 2 );
		}

	public void PlayWhistle2()
		{
		PlayWhistle();
		}

	public void PlayWhistle3()
		{
		PlayWhistle();
		}

	public void setVolume( int aVolume )
		{
		}
	}
