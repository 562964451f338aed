/*
 * Wraps an APK on disk as a ZipFile and answers questions about its entries. The constructors open
 * the archive and cache the names of all non-directory entries. The find methods walk that cached
 * list, and some of them peek at the first bytes of each candidate through readEntryBytes to spot
 * ELF binaries or DER certificates. readEntryContent and extractCertificate load whole entries,
 * and getSha1 hashes the file once and keeps the result. All reads go through the shared zipFile,
 * so they must happen before close().
 */
package app.selberix;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkFile
{
	private String path = null;
	private ZipFile zipFile = null;
	/**
	 * Holds file names only, in the order ZipFile.entries() gave them; it is null if opening the
	 * archive failed.
	 */
	private ArrayList<String> entryNames = null;
	/**
	 * Set true only after the zip has opened and the entry list has been built.
	 */
	private boolean opened = false;
	/**
	 * Either supplied by the three-argument constructor or filled lazily by getSha1; a supplied
	 * value means the file is never hashed.
	 */
	private String sha1 = null;
	private String packageName = null;
	
	/**
	 * Any failure while opening or listing is logged and swallowed, so construction always
	 * succeeds and leaves zipFile or entryNames null.
	 */
	public ApkFile(String path, String packageName)
	{
		this.path = path;
		this.packageName = packageName;
		
		opened = false;
		try {
			zipFile = new ZipFile(path);
			entryNames = listEntryNames();
			opened = true;

		} catch (Exception e) {
			Log.i("Apk", 
				String.format("Apk init: %s doesn't exist.", packageName));
		}
	}
	
	
	/**
	 * Same as the two-argument constructor, but the given hash is returned by getSha1 without
	 * reading the file.
	 */
	public ApkFile(String path, String packageName, String sha1)
	{
		this.path = path;
		this.packageName = packageName;
		this.sha1 = sha1;
		
		opened = false;
		try {
			zipFile = new ZipFile(path);
			entryNames = listEntryNames();
			opened = true;

		} catch (Exception e) {
			Log.i("Apk", 
				String.format("Apk init: %s doesn't exist.", packageName));
		}
	}

	/**
	 * Releases the zip file; its entries can no longer be read afterwards.
	 */
	public void close()
	{
		try {
			if (zipFile != null)
				zipFile.close();
		} catch (IOException e) {
			Log.e("Apk", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Returns an array of exactly maxSize bytes filled by one read call. Bytes the stream does not
	 * deliver stay zero, so maxSize 4 on a 2-byte entry gives those two bytes plus two zeros. The
	 * stream is closed in finally even when the read throws.
	 */
	private byte[] readEntryBytes(String entryName, int maxSize) throws IOException
	{
		byte[] head = new byte[maxSize];
		InputStream input = null;
		
		try {			
			ZipEntry entry = zipFile.getEntry(entryName);			
			input = zipFile.getInputStream(entry);
			input.read(head, 0, maxSize);
		} finally {
			if (input != null) {
				input.close();
			}
		}
		
		return head;
	}
	
	/**
	 * Directory entries are skipped, so later lookups by prefix or regex only ever see file names.
	 */
	private ArrayList<String> listEntryNames()
	{		
		ArrayList<String> entries = new ArrayList<String>();
		Enumeration<? extends ZipEntry> entryList = zipFile.entries();
		while (entryList.hasMoreElements())
		{
			ZipEntry entry = entryList.nextElement();
			if (entry.isDirectory() == false)
			{
				entries.add(entry.getName());
			}
		}
		return entries;
	}
	
	/**
	 * Only entries under res/raw/ or assets/ are opened. An IOException on one entry is logged and
	 * that entry is skipped, so the scan goes on with the rest.
	 */
	public ArrayList<String> findElfFiles()
	{
		ListIterator<String> entriesIter = entryNames.listIterator(0);
		ArrayList<String> elfFiles = new ArrayList<String>();
	
		byte[] elfTag = new byte[] { (byte)0x7f, 'E', 'L', 'F'};
		while (entriesIter.hasNext())
		{
			String elfFile = entriesIter.next();
			if (elfFile.startsWith("res/raw/") || 
				elfFile.startsWith("assets/"))
			{
				try
				{
					byte[] head = readEntryBytes(elfFile, elfTag.length);
			    
					if (head.length >= elfTag.length 
						&& head[0] == elfTag[0] 
						&& head[1] == elfTag[1] 
                        && head[2] == elfTag[2]
                        && head[3] == elfTag[3])
					{
						Log.v("Apk", "elf: " + elfFile);
						elfFiles.add(elfFile);
					}
				}
				catch (IOException e)
				{
					Log.e("Apk", Log.getStackTraceString(e));
				}
			}
		}
		
		return elfFiles;
	}
	
	/**
	 * Asks the zip directly rather than the cached list, so a directory name also counts as
	 * present.
	 */
	public boolean hasEntry(String entryName)
	{
		ZipEntry entry = zipFile.getEntry(entryName);
		return (entry != null);
	}

	/**
	 * Looks only under META-INF/. An IOException on one entry is logged and skips that entry.
	 */
	public ArrayList<String> findCertFiles()
	{
		ListIterator<String> entriesIter = entryNames.listIterator(0);
		ArrayList<String> certFiles = new ArrayList<String>();
		
		while (entriesIter.hasNext())
		{
			String certFile = entriesIter.next();
			if (certFile.startsWith("META-INF/") == true)
			{
				try
    			{
    				// DER-encoded certificates start with 0x30 0x82
    				byte[] head = readEntryBytes(certFile, 4);
    			    
    				// Only the first two of the four bytes read are compared.
    				if (head.length >= 4 
    					&& (head[0] & 0xff) == 0x30 
    					&& (head[1] & 0xff) == 0x82)
    				{
    					certFiles.add(certFile);
    				}
    			}
    			catch (IOException e)
    			{
    				Log.e("Apk", Log.getStackTraceString(e));
    			}
			}
		}
		
		return certFiles;
	}

	/**
	 * Loads the entry through readEntryContent, so it is capped the same way, and parses it as
	 * X.509. Only the first certificate's DER encoding is returned, even when the factory finds
	 * several, for example in a PKCS#7 block. Null is returned when there is none or when any
	 * exception occurs; the exception's message is logged.
	 */
	public byte[] extractCertificate(String certFile)
	{
		byte[] result = null;
		try
		{
		    InputStream certBytes = new ByteArrayInputStream(readEntryContent(certFile));
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    Collection<? extends Certificate> certs = 
		        cf.generateCertificates(certBytes);
		    Iterator<? extends Certificate> iter = certs.iterator();
		    if (iter.hasNext())
		    {
		        X509Certificate cert = (X509Certificate) iter.next();
		        result = new byte[cert.getEncoded().length];
		        System.arraycopy(cert.getEncoded(), 0, result, 0, 
		                         cert.getEncoded().length);
		    }
		}
		catch (Exception e)
		{
			Log.e("Apk", e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Hashes the file at path through DigestUtil at most once while the result is non-null, then
	 * serves the cached value.
	 */
	public String getSha1()
	{
		if (sha1 == null)
		{
			sha1 = DigestUtil.hashFile(path);
			Log.d("Apk", "return from sha1digest: " + sha1);
		}
		return sha1;
	}

	/**
	 * Returns the first match in archive entry order, or null when nothing matches.
	 */
	public String findFirstMatch(String regex)
	{
		ArrayList<String> entries = findMatchingEntries(regex);
		if (entries.size() > 0)
		{
			return entries.get(0);
		}
		return null;
	}
	
	public String getPackageName()
	{
		return packageName;
	}
	
	/**
	 * Pattern.matches needs the whole name to match: "META-INF/.*\\.RSA" accepts
	 * "META-INF/CERT.RSA" but not "META-INF/CERT.RSA.bak".
	 */
	public ArrayList<String> findMatchingEntries(String regex)
	{		
		ListIterator<String> entriesIter = entryNames.listIterator(0);
		ArrayList<String> matchingEntries = new ArrayList<String>();
		
		while (entriesIter.hasNext())
		{
			String possibleEntry = entriesIter.next();
			if (Pattern.matches(regex, possibleEntry))
			{
				matchingEntries.add(possibleEntry);
			}
		}
		
		return matchingEntries;
	}
	
	/**
	 * The declared size, capped at 2049024, only sets the starting capacity of the output buffer;
	 * the loop decides how much is actually read.
	 */
	public byte[] readEntryContent(String entryName) throws IOException
	{
		InputStream is = null;
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		
	    try
	    {
	        ZipEntry entry = zipFile.getEntry(entryName);
	        int maxSize;
	        if (entry.getSize() < 2049024)
	        {
	        	maxSize = (int) entry.getSize();
	        }
	        else
	        {
	        	maxSize = 2049024;
	        }
	        is = zipFile.getInputStream(entry);
	        inputStream = new BufferedInputStream(is);

	        byteArrayOutputStream = new ByteArrayOutputStream(maxSize);
	        outputStream = new BufferedOutputStream(byteArrayOutputStream);
	        
	        byte[] buf = new byte[1024];
	        int len;
	        int totalCount = 0;
	        while ((len = inputStream.read(buf)) != -1)
	        {
	        	outputStream.write(buf, 0, len);
	        	// totalCount counts read calls, not bytes. Each call returns at most 1024 bytes,
	        	// so the copy stops at end of stream or after 2001 reads, that is at most 2001 ×
	        	// 1024 = 2,049,024 bytes.
	        	if (++totalCount > 2000)
            	{
            		Log.d("Apk", "File hit 2MB limit");
            		break;
            	}
	        }
	        // Bytes still held in the BufferedOutputStream reach the byte array only when flushed,
	        // so toByteArray would miss the tail without this call.
	        outputStream.flush();
	        return byteArrayOutputStream.toByteArray();
	    }
	    finally
	    {
	    	if (is != null)
	    	{
	    		is.close();
	    	}
	    	if (byteArrayOutputStream != null)
	    	{
	    		byteArrayOutputStream.close();
	    	}
	    	if (inputStream != null)
	    	{
	    		inputStream.close();
	    	}
	    	if (outputStream != null)
	    	{
	    		outputStream.close();
	    	}
	    }
	}
}
