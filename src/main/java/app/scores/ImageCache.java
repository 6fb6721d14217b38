/*
 * Keeps images that are not packaged in the jar in a record store and finds them by path. download
 * fetches one resource package with a hand-built HTTP/1.0 GET over a socket, splits it into
 * entries, adds each new entry as a record in ImageStore and rewrites the path-to-record-id index
 * kept as record 1 of IndexStore. Creating the shared instance loads that index into the index
 * table. loadImage looks first in the jar, then in ImageStore through that table. reset empties
 * the table and deletes both stores, and fetchBytes is a separate GET that returns one response
 * body.
 */
package app.scores;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ImageCache
{
    /**
     * Constant switch for the cache lookup in loadImageCached; with it false, only images packaged
     * in the jar are found.
     */
    private static final boolean active = true;
    public static String baseUrl = "";
    public static String resourcePath  = "/res.pak";
    
    
    
    private static final String indexStoreName = "IndexStore";
    private static final String imageStoreName = "ImageStore";
    /**
     * saveIndex adds this record when the index store is empty and overwrites it by this id
     * afterwards.
     */
    private static final int indexRecordId = 1; // it always is the first record ever created
    /**
     * With indexDelimiter this gives the stored index text the form "path:recId|path:recId|",
     * written by saveIndex and parsed by loadIndex; a path holding either character would split
     * wrongly on load.
     */
    private static final char nameDelimiter = ':'; // file name to image store record id delimiter
    private static final char indexDelimiter = '|'; // delimiter between index entries
    /**
     * Caps each single read of the package body in download, not the package size, which the
     * 35000-byte buffer limits.
     */
    private static final int chunkSize = 1024; // server transfer chunk size
    
    
    /**
     * Created at class load; its constructor reads the stored index, so images cached in an
     * earlier run can be found before any download.
     */
    public static ImageCache instance = new ImageCache();
    
    /**
     * File path to RecId mapping
     */
    public Hashtable index = new Hashtable();
    
//-------------------------------------------------------------------
    

    public static ImageCache getInstance ()
    {
        return instance;
    }
    
//-------------------------------------------------------------------

    
    private ImageCache()
    {
        // Failures while loading are dropped, leaving the table with whatever entries were parsed
        // before the failure, possibly none.
        try
        {
            loadIndex();
        }
        catch (RecordStoreException e)
        {
        }
        catch (Exception e)
        {
        }
    }

//-------------------------------------------------------------------

    
    public int getEntryCount ()
    {
        // Counts indexed paths, i.e. images held in ImageStore; images found in the jar are not
        // counted.
        return index.size();
    }
    
//-------------------------------------------------------------------


    public static Image loadImage(String aPath) throws IOException
    {
        return instance.loadImageCached (aPath, true);
    }
    
//-------------------------------------------------------------------


    public static Image loadImage(String aPath, boolean aCache) throws IOException
    {
        return instance.loadImageCached (aPath, aCache);
    }
    
//-------------------------------------------------------------------


    public static void reset()
    {
        instance.clearStores();
    }
    
    
    private void clearStores()
    {
        // The table is cleared first, so cached lookups miss from here on even if a delete below
        // fails.
        try
        {
            // clear cached data
            index.clear();
        
            // delete stores
            RecordStore.deleteRecordStore (indexStoreName);
            // Runs only if the index store delete raised no RecordStoreException; one from the
            // first delete, e.g. for a store that doesn't exist, skips this one.
            RecordStore.deleteRecordStore (imageStoreName);
        }
        catch (RecordStoreException e)
        {
        }
    }
    
//-------------------------------------------------------------------


    /**
     * Loads an image from the package, or from the cache if it is not found there.
     *
     * @param aPath
     *            the path to the image relative from the jar you created.
     * @param aCache not used
     * @return the image to be loaded
     * @throws java.io.IOException if the image has no entry in the cache
     */
    private Image loadImageCached (String aPath, boolean aCache) throws IOException
    {
        // Try to load from package first
        Image image = null;
        try
        {
            // Image.createImage(String) reads a jar resource; an IOException here only means the
            // image is not packaged, so the cache is tried next.
            image = Image.createImage(aPath);
        }
        catch (IOException e)
        {
            // Do nothing if file not found in package but we still have to load it
        }

        // Otherwise load from cache
        RecordStore store = null;

        if ( active && image == null )
        {
            try
            {
                // lookup
                Integer recId = (Integer)index.get (aPath);

                // Opened with create true, so a missing store is created empty rather than
                // failing; the finally below closes it on every path.
                store = RecordStore.openRecordStore (imageStoreName,  true);
                
                // A path missing from the index raises an IOException to the caller, while record
                // store failures are swallowed and end in a null result.
                if ( null != recId )
                {
                    // recId is the id returned by addRecord in download and persisted by
                    // saveIndex.
                    byte[] raw = store.getRecord (recId);
                    image = Image.createImage(raw, 0, raw.length);
                }
                else
                    throw new IOException( baseUrl + aPath + " id :" + recId + " not found!");
            }
            catch (RecordStoreException e)
            {
                // Do nothing, just drop to exit method
            }
            finally // finally will get called even if a return statement is hit above
            {
                if (null != store)
                    try { store.closeRecordStore(); } catch (RecordStoreException e) {}
            }
        }
        // Null when the cache switch is off or a record store error occurred; a path absent from
        // both jar and index has already thrown.
        return image;
    }
    
//-------------------------------------------------------------------


    /**
     * Downloads the resource package and stores every entry that is not yet cached.
     */
    public void download() throws IOException, RecordStoreFullException, Exception
    {
        // The whole package body must fit this fixed buffer; the check after the read loop rejects
        // a larger one.
        int resLength = 35000;
        byte[] resByte = new byte[ resLength ];

        int lineLength = 0;
        int total = 0;
        
        int r;
        int n;
        
        // Byte values of CR and LF, compared with received bytes to find the header end and each
        // descriptor line end.
        r = "\r".getBytes()[0];
        n = "\n".getBytes()[0];
        
        StringBuffer strUrl = new StringBuffer();
        strUrl.append(baseUrl);
        strUrl.append(resourcePath);
        String url = strUrl.toString();
        
        //
        // Creating Connection
        //

        String host = null;
        String path = null;
        int i = -1;
        i = url.indexOf("http://");
        if (i != -1) {
            int j = -1;

            j = url.indexOf("/", i + 7);
            if (j != -1) {
                host = url.substring(i + 7, j);
                path = url.substring(j, url.length());
            }
        }

        StreamConnection connection = null;

        DataInputStream dis = null;
        DataOutputStream dos = null;
        
        try
        {
            connection = (StreamConnection)Connector.open ( "socket://" + host );
            
            String request = 
                "GET "
                + path
                + " HTTP/1.0" + "\n"
                + "\n";        
            
            dos = ((OutputConnection)connection).openDataOutputStream();
            // request.length() counts characters, which matches the byte count only while the
            // request is ASCII.
            dos.write( request.getBytes() , 0 , request.length() );
            dos.flush();
            
            
            dis = ((InputConnection)connection).openDataInputStream();
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
     
            char ch1;
            char ch2;
            char ch3;
            
            ch1 = 0;
            ch2 = 0;
            ch3 = 0;

            // receive header
            while ( ( ch = dis.read()) != -1 )
            {
                // ch1 to ch3 hold the three bytes before ch; the loop stops at the first LF LF or
                // CR LF CR LF, leaving the stream at the first body byte.
                bos.write( ch );
                System.out.print((char)ch);
                if ( ( ( (char)ch == '\n' ) && ( ch1 == n ) ) || 
                     ( ( (char)ch == '\n' ) && ( ch1 == r ) && ( ch2 == n ) && ( ch3 == r ) ) )
                {
                    break;
                }
                ch3 = ch2;
                ch2 = ch1;
                ch1 = (char)ch;
            }
            
            String header = new String( bos.toByteArray() );
            System.out.println( header );

            // Characters 9 to 11 of a status line such as "HTTP/1.0 200 OK" are the status code;
            // anything but 200 aborts before the body is read.
            if ( !header.substring(9, 12).equals("200") )
            {
                throw new Exception ("Bad value from server.");
            }

            // receive file
            while ( total < resLength && ( ch = dis.read( resByte, total, Math.min( chunkSize, resLength - total ) ) ) != -1 )
            {
                // Each read asks for at most chunkSize bytes and never past the buffer end, so a
                // 2500-byte body arrives in reads of up to 1024, 1024 and 452 bytes, leaving total
                // at 2500.
                total += ch;
            }
            // A full buffer is ambiguous, so one more byte is read: any further byte means the
            // package is longer than 35000 bytes.
            if ( total == resLength && dis.read() != -1 )
            {
                throw new IOException ("Resource package too large.");
            }


        } // try
        finally
        {
            try
            {
                if( dos != null )
                    dos.close();
                if( dis != null )
                    dis.close();
                if( connection != null )
                    connection.close();
            } 
            catch (Throwable e)
            {
                System.out.println("ignored" + e);
                // A close failure is rethrown as a plain Exception with the original text; thrown
                // from finally, it replaces any exception the try was already throwing.
                throw new Exception (e.toString());
            }
        }

        //
        // Saving data into store
        //
        RecordStore store = null;
        try
        {
            // Records are only added once the whole package is received and the connection closed.
            store = RecordStore.openRecordStore (  imageStoreName,  true);

            byte[] data = resByte;
            
            int rid = 0;
            int k = 0;
            int colonIdx;
            
            int dataOffset;
            
            String descrStr;

            // each entry is a "name:length" line followed by the entry data
            while (k < total )
            {
                // Each entry is a descriptor line "path:length" ended by LF, then exactly length
                // data bytes.
                lineLength = 0;
                
                // Scans to the LF ending the descriptor; reaching total first means the package
                // ended inside a descriptor.
                while (k + lineLength < total && data[k + lineLength] != n)
                { 
                    lineLength += 1;
                }
                if (k + lineLength >= total)
                {
                    throw new IOException ("Incomplete entry descriptor.");
                }
                
                descrStr = new String( data, k, lineLength);
                System.out.println("descriptor = {" + descrStr + "}");   

                colonIdx = descrStr.indexOf (":");
                if (colonIdx == -1)
                {
                    throw new IOException ("Malformed entry descriptor.");
                }
                String entryPath = 
                    descrStr.substring( 0, colonIdx );
                int dataLen = 
                    Integer.parseInt( descrStr.substring( colonIdx + 1, descrStr.length() ));

                // Data starts right after the LF: for "a.png:3\nXYZ", k is 0 and lineLength 7, so
                // dataOffset is 8 and the entry is bytes 8 to 10.
                dataOffset = k + lineLength + 1;
                
                // Rejects negative lengths and lengths running past the received bytes; in the
                // example total - dataOffset is 3, so 3 passes and 4 would throw.
                if (dataLen < 0 || dataLen > total - dataOffset)
                {
                    throw new IOException ("Invalid entry length.");
                }
                
                // Paths already indexed are stepped over without storing, so a repeated download
                // only adds new entries and never replaces a cached image.
                if ( null == index.get( entryPath ) )
                {
                    rid = store.addRecord( data, dataOffset, dataLen );
                    index.put( entryPath, new Integer(rid) );

                    // The index is written after every added record, so entries stored before a
                    // later failure can still be found after a restart.
                    saveIndex ();
                }
                // Moves to the next descriptor; in the example k becomes 11, equal to total,
                // ending the loop.
                k = dataOffset + dataLen;
            }

            // close store
            store.closeRecordStore();
        }
        catch (RecordStoreFullException e)
        {
            // RecStore full
            if (store != null)
            {
                store.closeRecordStore();
            }
            // Rethrown unchanged so callers can tell a full record store from other failures;
            // records and index entries added before it remain.
            throw e;
        }
        catch (Exception e)
        {
            // A failed entry leaves the store closed too, as a finished download does.
            if (store != null)
            {
                store.closeRecordStore();
            }
            throw e;
        }
    }

    /**
     * Sends the same hand-built GET as download for baseUrl plus resPath and returns the bytes
     * after the first blank line. Every failure, including a non-200 status, is caught and yields
     * null, as does a response where no header end is found.
     */
    public static byte[] fetchBytes( String resPath ) throws IOException
    {
        byte[] result = null;

        StringBuffer strUrl = new StringBuffer();
        strUrl.append(baseUrl);
        strUrl.append(resPath);
        String url = strUrl.toString();
        
        //
        // Creating Connection
        //

        String host = null;
        String path = null;
        int i = -1;
        i = url.indexOf("http://");
        if (i != -1) {
            int j = -1;

            j = url.indexOf("/", i + 7);
            if (j != -1) {
                host = url.substring(i + 7, j);
                path = url.substring(j, url.length());
            }
        }

        StreamConnection connection = null;

        DataInputStream dis = null;
        DataOutputStream dos = null;
        
        try {
            
            connection = (StreamConnection) Connector.open("socket://" + host);

            String request =
                    "GET "
                    + path
                    + " HTTP/1.0" + "\n"
                    + "\n";

            dos = ((OutputConnection) connection).openDataOutputStream();
            dos.write(request.getBytes(), 0, request.length());
            dos.flush();


            dis = ((InputConnection) connection).openDataInputStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;

            // receive data
            while ((ch = dis.read()) != -1) {
                // Reads until the server closes the stream, so the whole response, header and
                // body, is held in memory at once.
                bos.write(ch);
            }
            byte[] response = bos.toByteArray();

            // The whole response is decoded as text only to read the status code at characters 9
            // to 11.
            String header = new String( response );

            // check if valid
            if (!header.substring(9, 12).equals("200")) {
                throw new Exception("Bad value from server.");
            }

            // skip the header
            int r = "\r".getBytes()[0];
            int n = "\n".getBytes()[0];

            // Copies everything after the first CR LF CR LF or LF LF; e.g. a 100-byte response
            // whose CR LF CR LF starts at index 40 yields 56 bytes.
            for ( int i1 = 0; i1 < response.length - 4; i1++ )
            {
                if ( ( response[i1] == r ) && ( response[i1 + 1] == n ) && ( response[i1 + 2] == r ) && ( response[i1 + 3] == n ) )
                {
                    byte[] resChunk = new byte [ response.length - ( i1 + 4 ) ];
                    System.arraycopy( response, i1 + 4, resChunk, 0, resChunk.length );
                    result = resChunk;
                    break;
                }
                else if ( ( response[i1] == n ) && ( response[i1 + 1] == n ) )
                {
                    byte[] resChunk = new byte [ response.length - ( i1 + 2 ) ];
                    System.arraycopy( response, i1 + 2, resChunk, 0, resChunk.length );
                    result = resChunk;
                    break;
                }
            }

        } // try
        catch ( Exception e ) { }
        finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (dis != null) {
                    dis.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable e) {
            }
        }

        return result;
    }
    
//-------------------------------------------------------------------


    private void loadIndex () throws RecordStoreException, Exception
    {
        RecordStore indexStore = null;
        
        try
        {
            // load the index
            indexStore = RecordStore.openRecordStore (  indexStoreName,  true );

            // A newly created store has no record 1, so getRecord throws InvalidRecordIDException,
            // caught below and leaving the index empty.
            byte[] indexBuf = indexStore.getRecord ( indexRecordId );

            String indexStr = new String( indexBuf );

            int delimPos = -1;
            int delimNext = 0;

            // Each pass consumes one "path:recId|" entry: for "a.png:1|", ':' is found at 5 and
            // '|' at 7, mapping "a.png" to 1; delimPos + 1 is then 8, the length, so the loop
            // ends.
            while( ( delimPos + 1 ) < indexStr.length() )
            {
                // cut out the path
                delimNext = delimPos + 1;
                delimPos = indexStr.indexOf( nameDelimiter, delimNext );
                if (delimPos == -1)
                {
                    // Entries parsed before this point stay in the table; the exception still
                    // passes through the finally, which closes the store.
                    throw new Exception ("Error NAME_DELIMITER at " + delimNext + " not found");
                }
                String path = indexStr.substring(delimNext, delimPos);

                // cut out the recId
                delimNext = delimPos + 1;
                delimPos = indexStr.indexOf( indexDelimiter, delimNext );
                if (delimPos == -1)
                {
                    throw new Exception ("Error INDEX_DELIMITER at " + delimNext + " not found");
                }
                String recIdStr = indexStr.substring(delimNext, delimPos);

                // save to index
                index.put(path, Integer.valueOf(recIdStr));
            }
        }
        catch (InvalidRecordIDException e)
        {
            // no records available
        }
        catch (RecordStoreNotFoundException e)
        {
            // no store available
        }
        finally
        {
            // close index
            if (null != indexStore)
            {
                try
                {
                    indexStore.closeRecordStore();
                    indexStore = null;
                }
                catch (RecordStoreException e) { /* ignored */ }
            }
        }
    }
    
    
//-------------------------------------------------------------------

    
    /**
     * Writes the path to record id mapping into the index store.
     * @throws javax.microedition.rms.RecordStoreException
     */
    private void saveIndex () throws RecordStoreException
    {
        RecordStore store = null;

        // save index
        try
        {
            // Rebuilds the full index text from the table on every call, in the table's
            // enumeration order.
            StringBuffer idx = new StringBuffer();

            for (Enumeration e = index.keys();  e.hasMoreElements(); )
            {
                String path = (String)e.nextElement();
                Integer recId = (Integer)index.get (path);

                idx.append (path).append(nameDelimiter).append(recId).append(indexDelimiter);
            }
            String idxStr = idx.toString();

            store = RecordStore.openRecordStore (indexStoreName, true);

            byte[] buf = idxStr.getBytes();
            // In an empty store addRecord creates record 1, the indexRecordId that loadIndex
            // reads; later calls overwrite that record in place.
            if (0 == store.getNumRecords())
            {
                store.addRecord (buf, 0, buf.length);
            }
            else
            {
                store.setRecord (indexRecordId, buf, 0, buf.length);
            }
        }
        finally
        {
            if (null != store)
            {
                // Closed whether or not the write succeeded; a RecordStoreException from opening
                // or writing still reaches download.
                store.closeRecordStore();
            }
        }
    }



    

} // ImageCache
