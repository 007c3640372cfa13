/*
 * Keeps seven integer settings and two byte blobs in memory and mirrors them to the record store
 * named "1". The shared instance from PersistentData loads the store when created, and setters
 * only change memory, so changes persist only after Save. Record 1 holds the integers in index
 * order and the following records hold the blobs. When the store is empty, defaults come from the
 * first row of "/custom/id".
 */
package Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RPersistentDataKeeper 
{
	public static final int EOptionSound 				= 0;
	public static final int EOptionLanguage 			= 1;
	public static final int EOptionDifficulty 			= 2;
	public static final int EOptionGameDuration			= 3;
	public static final int EOptionPlayerFormation		= 4;
	
	public static final int ETournamentValue			= 5;
	public static final int EMatchValue					= 6;
	
	/**
	 * Indices 0 to 6 double as positions in iData and in the saved record, so VALUES is 7 and
	 * record 1 is 28 bytes.
	 */
	private static int VALUES = EMatchValue + 1; 
		
	public static final int EDataTournament 			= 0;
	public static final int EDataGame 					= 1;
	
	private static final int ARRAYS		= EDataGame + 1;
	
	private int iData[] 		= new int[VALUES];
	/**
	 * Blobs start as zero-length arrays, so ByteArray returns a non-null array until something
	 * else is set.
	 */
	private byte[][] iArrays	= new byte[ARRAYS][0];
	
	public static RPersistentDataKeeper iInstance = null;
	
	public static RPersistentDataKeeper PersistentData()
		{
		if( iInstance == null )
			{
			iInstance = new RPersistentDataKeeper();
			}
		return iInstance;
		}
	
	public RPersistentDataKeeper()
		{
		Load();
		}
	
	public void SetOptionValue( int aOptionIndex, int aOptionValue )
		{
		iData[ aOptionIndex ] = aOptionValue; 
		}
	
	public int OptionValue( int aOptionIndex )
		{
		return iData[ aOptionIndex ];
		}

	private void SetInitialData()
		{
		String [][] table = RDataReader.ReadTable( "/custom/id" );
		// Only the first row is used, filling iData from index 0; a non-numeric field throws, and
		// Load's catch reports it.
		String [] strData = table[0];
		for( int i = 0; i < strData.length; i++ )
			{
			iData[ i ] = Integer.parseInt( strData[ i ] );
			}
		}
	
	public byte[] ByteArray( int aType )
		{
		return iArrays[ aType ];
		}
	
	public void SetByteArray( int aType, byte [] aData )
		{
		iArrays[ aType ] = aData; 
		}
	
	//==== Persistent Storage ====//
	
	public void Save()
		{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );
		
		try
			{
			for( int i = 0; i < iData.length; i++ )
				{
				dos.writeInt( iData[ i ] );
				}
			// The store is rebuilt from scratch so record IDs restart at 1, matching the layout
			// Load reads.
			RecordStore.deleteRecordStore("1");
			
			RecordStore rs = RecordStore.openRecordStore("1", true);
			try
			{
			rs.addRecord(baos.toByteArray(), 0, baos.size());
			
			for( int i = 0; i < iArrays.length; i++ )
				{
				byte[] d = iArrays[ i ];
				// A null blob is stored as one zero byte so every array keeps its own record slot.
				if( d == null ) d = new byte[ 1 ];
				rs.addRecord( d, 0, d.length );
				}
			
			}
			finally { rs.closeRecordStore(); }
			dos.close();
			baos.close();
			}
		catch( Exception e ) { e.printStackTrace(); }
		baos = null; dos = null;
		}
	
	public void Load()
		{
		try
			{
			RecordStore rs=null;
			rs=RecordStore.openRecordStore("1",true);
			if(rs!=null)
				{
				if(rs.getNumRecords()>0)
					{
					// Record IDs in a newly created store start at 1, so record 1 is the integer
					// block.
					ByteArrayInputStream bais=new ByteArrayInputStream(rs.getRecord(1));
					    DataInputStream dis=new DataInputStream(bais);
					    try
					    	{
					    	for( int i = 0; i < iData.length; i++ )
					    		{
					    		// A short record ends this loop silently, leaving the remaining
					    		// settings at their current values.
					    		iData[i]= dis.readInt();
					    		}
					    	}
					    catch( Exception e ) {}
					    
					    dis.close();
					    bais.close();
					    dis=null;bais=null;
					    // Records 2 onward fill iArrays in order; with three records this reads
					    // records 2 and 3.
					    for( int i = 0; i < rs.getNumRecords() - 1; i++ )
					    	{
					    	iArrays[i] = rs.getRecord( 2 + i );
					    	}
				}
			else SetInitialData();
			rs.closeRecordStore();
			}
		}catch(Exception e){
				e.printStackTrace();
				}
		}
	}
