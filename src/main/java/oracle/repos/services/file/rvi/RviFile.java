package oracle.repos.services.file.rvi;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** The RVI file
  */
public class RviFile extends RviEntry
{

	/**
	 * Reads an RVI file and writes it back under the same name plus ".cpy", leaving the source
	 * unchanged.
	 */
	public static void main(String args[])
	{
		try
		{
			String fname;

			if ((args == null) || (args.length == 0))
				fname = "d:\\rvi.rvi";
			else
				fname = args[0];

			RviFile rvi = new RviFile(fname);
			rvi.setFilename(fname+".cpy");
			rvi.save();
		}
		catch(Throwable t)
		{
			System.out.println(t);
			t.printStackTrace();
		}

		// Exits with status 0 even when loading or saving failed.
		System.exit(0);
	}


	//// Attributes
	private String     m_uid;    //< The target Repository UUID
	private String     m_fname;  //< The name of the RVI file for load/save
	/**
	 * m_vec and m_hash always hold the same entries, each name once; the vector order is the save
	 * order.
	 */
	private Vector     m_vec;    //< All folder/file records as a vector
	private Hashtable  m_hash;   //< All folder/file records as a hashtable


	/** Creates an empty and unnamed RVI file
	  */
	public RviFile()
	{
		m_vec = new Vector();
		m_hash = new Hashtable();
	}


	/** Creates an RVI file with the given name for the forthcoming load
	  * @param fname the name of the file for load
	  * @exception Exception if an error occurred reading the RVI
	  */
	public RviFile(String fname) throws Exception
	{
		// The collections must exist before the reader adds entries through addEntry.
		this();

		// Stored without trimming, unlike setFilename.
		m_fname = fname;
		(new RviFileReader(this)).read();
	}


	/** Writes the RVI contents into its file
	  * @exception Exception if an error occurred writing the RVI
	  */
	public void save() throws Exception
	{
		(new RviFileWriter(this)).write();
	}


	/** Sets the name of the RVI file for load/save
	  * @param fname the name of the RVI file
	  */
	public void setFilename(String fname)
	{
		m_fname = trim(fname);
	}


	/** Returns the name of the RVI file for load/save
	  */
	public String getFilename()
	{
		return m_fname;
	}


	/** Sets the target Repository UUID
	  * @param uid the target Repository UUID
	  */
	public void setReposUUID(String uid)
	{
		m_uid = trim(uid);
	}


	/** Returns the target Repository UUID
	  */
	public String getReposUUID()
	{
		return m_uid;
	}


	/** Returns all vector of all directory entries
	  */
	public Vector getDirEntries()
	{
		Vector vec = new Vector();
		Enumeration e = m_vec.elements();

		while (e.hasMoreElements())
		{
			RviChildEntry entry = (RviChildEntry)e.nextElement();
			if (!entry.isFileEntry())
			{
				vec.addElement(entry);
			}
		}

		return vec;
	}


	/** Returns all hashtable of all directory entries by names
	  */
	public Hashtable getDirEntriesHashtable()
	{
		Hashtable ht = new Hashtable();
		Enumeration e = m_vec.elements();

		while (e.hasMoreElements())
		{
			RviChildEntry entry = (RviChildEntry)e.nextElement();
			if (!entry.isFileEntry())
			{
				ht.put(entry.getName(), entry);
			}
		}

		return ht;
	}


	/** Returns all vector of all file entries
	  */
	public Vector getFileEntries()
	{
		Vector vec = new Vector();
		Enumeration e = m_vec.elements();

		while (e.hasMoreElements())
		{
			RviChildEntry entry = (RviChildEntry)e.nextElement();
			if (entry.isFileEntry())
			{
				vec.addElement(entry);
			}
		}

		return vec;
	}


	/** Returns a copy of the vector of all folder/file entries
	  */
	public Vector getAllEntries()
	{
		// Only the vector is copied; the entries themselves are shared.
		return (Vector)m_vec.clone();
	}


	/** Adds a folder/file record or replaces an existing one by the same name
	  */
	public boolean addEntry(RviChildEntry entry)
	{
		// An entry without a name is rejected and false is returned. A replaced entry is dropped
		// and the new one goes to the end, so it moves in save order. Names match
		// case-sensitively, and a file and a directory with the same name replace each other.
		boolean ret = false;
		String name = entry.getName();

		if (name != null)
		{
			RviChildEntry old = (RviChildEntry)m_hash.get(name);
			if (old != null)
			{
				m_vec.removeElement(old);
			}

			m_vec.addElement(entry);
			m_hash.put(name, entry);
			ret = true;
		}

		return ret;
	}


	/** Deletes a folder/file record
	  */
	public boolean removeEntry(String name)
	{
		boolean ret = false;

		if (name != null)
		{
			RviChildEntry old = (RviChildEntry)m_hash.get(name);
			if (old != null)
			{
				m_vec.removeElement(old);
				m_hash.remove(name);
				ret = true;
			}
		}

		return ret;
	}


	/** Deletes all folder/file records
	  */
	public void removeAllEntries()
	{
		m_vec.removeAllElements();
		m_hash.clear();
	}


	/** Finds a folder/file record by name
	  */
	public RviChildEntry findEntry(String name)
	{
		RviChildEntry entry = null;

		if (name != null)
		{
			entry = (RviChildEntry)m_hash.get(name);
		}

		return entry;
	}

}
