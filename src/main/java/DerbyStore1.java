/*
 * Keeps one string in record 1 of the "kingscupDerby1" record store and mirrors it in a static
 * cache. Callers read the string with load and replace it with save. The first load opens the
 * store, reads the record or seeds it, and closes the handle; later loads return the cache without
 * touching storage. save encodes the string with writeUTF and writes record 1, opening and closing
 * the store itself when no handle is held. Storage errors are swallowed, so the cache takes the
 * new value even when the write did not happen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class DerbyStore1
{
    /**
     * Non-null only between open and close; save checks it to decide whether it must open and
     * close the store around its write.
     */
    private static RecordStore store;
    /**
     * Set once the first open has read or seeded the record; after that, open only reacquires the
     * handle and does not reread record 1.
     */
    private static boolean opened = false;
    private static String cachedRecord;

    private DerbyStore1()
    {
    }

    private static void open()
    {
        try
        {
            store = RecordStore.openRecordStore("kingscupDerby1", true);            
        
            // The handle is assigned before this early return, so a later call from save still
            // gets a usable store.
            if(opened)
                return;			
            // A store just created here has no records, and its first added record gets ID 1, the
            // ID every later getRecord and setRecord uses.
            if(store.getNumRecords() == 0)
            {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                
                try
                {
                    byte data[];
                    try
                    {
                        cachedRecord = "A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
                        o.writeUTF(cachedRecord);		
                        data = b.toByteArray();
                        o.close();
                    }
                    catch(IOException ioe)
                    {
                        // An encoding failure becomes a RecordStoreException so the catch below
                        // closes the store; cachedRecord still holds the default.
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
                    // An empty stored string reads back as "" and is replaced by the default,
                    // which is written back through save; save sees the handle open and writes
                    // directly.
                    if (cachedRecord.equals(""))
                    {
                    	cachedRecord = "A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
                    	save(cachedRecord);
                    }
                }catch(IOException ioe) { }				
            }
            // Also reached when seeding failed and the store was closed, so the record is not read
            // again later.
            opened = true;
        }
        catch(RecordStoreException rse)
        {
        	System.out.println(rse);
        }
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

    static void save(String valor)
    {
        try
        {
            byte data[];
            try { 
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                // writeUTF prefixes a two-byte length, so a value longer than 65535 encoded bytes
                // throws here and is dropped by the outer catch.
                o.writeUTF(valor);		
                data = b.toByteArray();
                o.close();
            }
            catch(IOException ioe) { throw new RecordStoreException(); }
            // After load the handle is closed, so save normally opens the store just for this
            // write and closes it again; open's first-time read can run here too.
            if(store == null)
            {
                open();
                if(store == null)
                    throw new RecordStoreException();
                store.setRecord(1, data, 0, data.length);
                close();
            }
            else
                store.setRecord(1, data, 0, data.length);
        }
        catch(RecordStoreException rse) { }
        cachedRecord = valor;
    }
    
    static String load()
    {
        // cachedRecord stays null if the store could not be opened or the record could not be
        // decoded.
        if(!opened)
        {
            open();
            close();
        }
        return cachedRecord;
    }
}
