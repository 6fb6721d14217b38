/*
 * Keeps valueCount int settings in the appsettings record store, setting i in record i + 1 as the
 * 4 bytes of DataOutputStream.writeInt. open creates or opens the store, reads the records present
 * and appends defaults for the rest; flush does nothing until a store is open. getValue and
 * setValue only touch the in-memory array, flush writes every value back when marked dirty, and
 * close releases the store.
 */
package app.scores;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SettingsStore
{
    public static final String STORE_NAME = "appsettings";
    public static int valueCount = 5;
    /**
     * Used by open for settings with no record; needs at least valueCount entries.
     */
    public static int[] defaultValues = {0,1,1,-1,0};
    public static final int FORMAT_VERSION = 1;
    
    private int[] values = null;
    /**
     * Encoded bytes per setting, rebuilt by convertRecord before each write and replaced when
     * records are read.
     */
    private byte[][] records = new byte[valueCount][1];
    private RecordStore store = null;
    private boolean ready = true;
    private boolean dirty = false;


    public SettingsStore()
    {
        values = new int[valueCount];
        for(int i = 0; i < valueCount; i++)
        {
            records[i] = new byte[1];
            records[i][0] = (byte)0x0;
            // Until open has read the store, values are 0 except setting 3, which starts at -1
            // like its stored default.
            if(i != 3)
                values[i] = 0;
            else
                values[i] = -1;
        }
        dirty = false;
        ready = false;
    }

    private void release()
    {
        this.flush();
        this.close();
    }

    // Load the settings from storage and make available to game
    public boolean open()
    {
        if (store == null)
        {
            try
            {
                store = RecordStore.openRecordStore(STORE_NAME, true);
            }
            catch (RecordStoreException e)
            {
                store = null;
                return false;
            }
        }        

        if (store != null)
        {
            try
            {
                
                for (int i = 0; i < store.getNumRecords(); i++)
                {
                    // Record ids start at 1, so setting i comes from record i + 1; a store with 2
                    // records fills values 0 and 1, then three records with defaults 1, -1 and 0
                    // are added.
                    records[i] = store.getRecord(i + 1);
                    convertRecord(true, i);
                }
                // Add defaults for settings that have no record yet
                for (int i = store.getNumRecords(); i < valueCount; i++)
                {
                    values[i] = defaultValues[i];
                    convertRecord(false, i);
                    store.addRecord(records[i], 0, records[i].length);
                }
                dirty = true;
                // An exception above leaves ready false, so open returns false while the store may
                // stay open.
                ready = true;
            }
            catch (Exception e)
            {
            }
        }
        return ready;
    }

    public void close()
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
                store = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    public void flush()
    {
        int i = 0;
        boolean failed = false;
        if (!dirty || store == null)
        {
            return;
        }

        for (i = 0; i < valueCount; i++)
        {
            try
            {
                convertRecord(false, i);
                // Rewrites every setting, not only changed ones, into the record open created for
                // it.
                store.setRecord(i + 1, records[i], 0, records[i].length);
            }
            catch (RecordStoreNotOpenException e)
            {
                // The store is no longer open, stop writing
                failed = true;
                break;
            }
            catch (RecordStoreException e)
            {
                failed = true;
            }
        }
        // Stays set when a write failed, so the next flush writes the values again.
        dirty = failed;
    }

    public int getValue(int key)
    {
        return values[key];
    }

    /**
     * key must lie in 0 to valueCount - 1; the new value reaches storage only on the next flush.
     */
    public void setValue(int key, int val)
    {
        values[key] = val;
        dirty = true;
    }

    private void convertRecord(boolean readRecord, int i)
    {
        try
        {
            if (readRecord == true)
            {
                if (records != null && records[i].length > 0)
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(records[i]);
                    DataInputStream dis = new DataInputStream(bais);
                    // reset returns to the start of the array, where the stream already stands.
                    dis.reset();

                    // readInt needs 4 bytes; a shorter record raises an EOFException, printed
                    // below, and values[i] keeps its earlier value.
                    values[i] = dis.readInt();

                    dis.close();
                }
            }
            else
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1);
                DataOutputStream dos = new DataOutputStream(baos);
                // Data in value format is written converted to a byte array

                dos.writeInt(values[i]);

                records[i] = baos.toByteArray();

                dos.close();

            }
        }
        catch (IOException e)
        {
            System.out.println("Exception:" + e);
            e.printStackTrace();
        }
    }

}
