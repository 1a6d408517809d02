package oracle.repos.services.file.rvi;

import oracle.repos.services.GID;
import oracle.repos.services.RID;

/** The base class for the folder or file entry in an RVI file
  */
public class RviEntry
{
	//// Attributes
	private String  m_name;  //< The name of the folder or file entry
	private String  m_time;  //< The timestamp of the last version
	private GID     m_irid;  //< The IRID of the item
	private GID     m_ivid;  //< The IVID of the item
	private long    m_crc;   //< The CRC of the item


	/** Trims the input string
	  * @param str the string to be trimmed
	  * @return the trimmed, or <code>null</code> if the string is null or empty
	  */
	protected static String trim(String str)
	{
		// Surrounding whitespace is dropped and a blank result becomes null, e.g. "  a " gives "a"
		// and "   " gives null, so string fields are never empty.
		if (str != null)
		{
			str = str.trim();
			if (str.length() <= 0)
			{
				str = null;
			}
		}

		return str;
	}


	/** Returns the name of the folder or file entry
	  */
	public String getName()
	{
		return m_name;
	}


	/** Sets the name of the folder or file entry
	  * @param name the name of the folder or file entry
	  */
	public void setName(String name)
	{
		m_name = trim(name);
	}


	/** Returns the timestamp of the item
	  */
	public String getTimeStamp()
	{
		return m_time;
	}


	/** Sets the timestamp of the item
	  * @param timeStamp the timestamp of the item
	  */
	public void setTimeStamp(String timeStamp)
	{
		m_time = trim(timeStamp);
	}


	/** Returns the RID of the item
	  */
	public RID getRID()
	{
		// Builds a new RID from the current IRID and IVID on every call; either part may be null.
		return new RID(m_irid, m_ivid);
	}


	/** Sets the RID of the item
	  * @param rid the RID of the item
	  */
	public void setRID(RID rid)
	{
		// rid must not be null.
		setIRID(rid.getIRID());
		setIVID(rid.getIVID());
	}


	/** Returns the IRID of the item, or <code>null</code> if not set
	  */
	public GID getIRID()
	{
		return m_irid;
	}


	/** Sets the IRID of the item; a null GID is stored as <code>null</code>
	  * @param rid the IRID of the item
	  */
	public void setIRID(GID rid)
	{
		m_irid = rid;
		// A null GID is stored as null, so it is saved as an empty value.
		if ((m_irid != null) && (m_irid.isNull()))
		{
			m_irid = null;
		}
	}


	/** Returns the IVID of the item
	  */
	public GID getIVID()
	{
		return m_ivid;
	}


	/** Sets the IVID of the item
	  * @param rid the IVID of the item
	  */
	public void setIVID(GID rid)
	{
		m_ivid = rid;
		if ((m_ivid != null) && (m_ivid.isNull()))
		{
			m_ivid = null;
		}
	}


	/** Sets the CRC of the item
	  * @param crc the CRC value of the item
	  */
	public void setCRC(long crc)
	{
		m_crc = crc;
	}


	/** Returns the CRC of the item
	  */
	public long getCRC()
	{
		return m_crc;
	}

}
