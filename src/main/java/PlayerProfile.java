/*
 * Holds the player's profile fields and persists them as one delimited string in record 1 of the
 * "Enranpture" record store, using the same open, close, save and load caching as the derby
 * stores. A caller gets the raw string from the static load, passes it to parseRecord to fill the
 * fields, and after changing fields calls serialize, which rebuilds the string and writes it
 * through save. The store handle, the opened flag and the cache are static, so every PlayerProfile
 * instance shares them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PlayerProfile
{	
	private int rank;
	int wins,coins, bonus; 
	/**
	 * serialized holds the last string taken from load or built by serialize.
	 */
	String teamName, serialized;
	private String teamCode, tag;
    private static RecordStore store;
    private static boolean opened = false;
    private static String cachedRecord;
        
    /**
     * The game argument is not stored.
     */
    public PlayerProfile(GameMID game)
    {}
    
    private static void open()
    {
        try
        {
            store = RecordStore.openRecordStore("Enranpture", true);            
        
            // The handle is opened before this check so save can write through it after the first
            // load.
            if(opened)
                return;			
            // The seed parses as rank 0, wins 0, team name "0", team code "0", coins 0, bonus 1
            // and tag "0".
            if(store.getNumRecords() == 0)
            {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                
                try
                {
                    byte data[];
                    try
                    {
                        cachedRecord = "0@0/0*0%0&1#0";
                        o.writeUTF(cachedRecord);		
                        data = b.toByteArray();
                        o.close();
                    }
                    catch(IOException ioe)
                    {
                        // Encoding failures become a RecordStoreException so the store is closed
                        // below, while cachedRecord keeps the seed.
                        throw new RecordStoreException();
                    }
                    store.addRecord(data, 0, data.length);
                }
                catch(RecordStoreException rse)
                {
                    close();
                }
            }
            else
            {
                byte data[] = store.getRecord(1);
                
                if(data != null)
                try
                {
                    ByteArrayInputStream b = new ByteArrayInputStream(data);
                    DataInputStream o = new DataInputStream(b);
                    cachedRecord = o.readUTF();
                    o.close();
                    // An empty stored string is replaced by the seed and written back through
                    // save, which writes directly while the handle is open.
                    if (cachedRecord.equals(""))
                    {
                        cachedRecord = "0@0/0*0%0&1#0";
                        save(cachedRecord);
                    }
                }catch(IOException ioe) { }				
            }
            opened = true;
        }
        catch(RecordStoreException rse)
        {}
    }

    private static void close()
    {
        if(store != null)
        {
            try { store.closeRecordStore(); } 
            catch(RecordStoreException rse) { }
            store = null;
        }
    }

    /**
     * Private, so it is reached only from serialize and from open's repair of an empty record.
     */
    private static void save(String valor)
    {
        try
        {
            byte data[];
            try { 
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.writeUTF(valor);		
                data = b.toByteArray();
                o.close();
            }
            catch(IOException ioe) { throw new RecordStoreException(); }
            // When no handle is held, the store is opened for this one write and closed again; the
            // cache is updated even if the write fails.
            if(store == null)
            {
                open();
                store.setRecord(1, data, 0, data.length);
                close();
            }
            else
                store.setRecord(1, data, 0, data.length);
        }
        catch(RecordStoreException rse) {  }
        cachedRecord = valor;
    }

    static String load()
    {
        // The first call reads or seeds the record and closes the handle; later calls return the
        // cache.
        if(!opened)
        {
            open();
            close();
        }
        return cachedRecord;
    }
    
    /**
     * Each field is cut between the first occurrences of its two delimiters, in the order @ / * %
     * & #, and tag takes the rest. All six delimiters must be present in that order, and none may
     * appear inside teamName or teamCode, or substring or parseInt throws. Example with the seed
     * "0@0/0*0%0&1#0": '@' is at 1 so rank is "0", '&' at 9 and '#' at 11 give bonus "1", and tag
     * is "0".
     */
    final void parseRecord(String record)
    {
    	rank = Integer.parseInt(record.substring(0,record.indexOf('@'))); 
    	wins = Integer.parseInt(record.substring(record.indexOf('@')+1,record.indexOf('/'))); 
    	teamName = record.substring(record.indexOf('/')+1,record.indexOf('*')); 
    	teamCode = record.substring(record.indexOf('*')+1,record.indexOf('%')); 
    	coins = Integer.parseInt(record.substring(record.indexOf('%')+1,record.indexOf('&'))); 
    	bonus = Integer.parseInt(record.substring(record.indexOf('&')+1,record.indexOf('#')));
    	tag = record.substring(record.indexOf('#')+1,record.length());
    }
    
    final void serialize()
    {
    	// Writes the fields in the order parseRecord reads them; a null teamName, teamCode or tag
    	// is appended as the text "null".
    	serialized = new StringBuffer(String.valueOf(rank)).append("@").
    			append(wins).append("/").append(teamName).append("*").
    			append(teamCode).append("%").append(coins).append("&").
    			append(bonus).append("#").append(tag).toString();
     	save(serialized);
    }
}
