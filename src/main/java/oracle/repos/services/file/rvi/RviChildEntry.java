package oracle.repos.services.file.rvi;

import oracle.repos.services.GID;

/** The directory or file entry in an RVI file
  */
public class RviChildEntry extends RviEntry
{
	//// Attributes
	private String    m_status;		//< The status of the PT version
	private boolean   m_is4file;	//< Whether the record is for a file


	/** Constructor
	  * @param is4file true for a file, or false for a directory
	  */
	public RviChildEntry(boolean is4file)
	{
		m_is4file = is4file;
	}


	/** Returns the status of the PT version
	  */
	public String getStatus()
	{
		return m_status;
	}


	/** Sets the status of the PT version
	  * @param status status of the PT version
	  */
	public void setStatus(String status)
	{
		m_status = trim(status);
	}


	/** Whether it is a file entry
	  * @return true if it is a file entry
	  */
	public boolean isFileEntry()
	{
		return m_is4file;
	}


	public String toString()
	{
		return toOutFormat("");
	}


	/** Returns a <code>String</code> in the RVI file format
	  * @param margin prefix string prepended for each line
	  */
	public String toOutFormat(String margin)
	{
		// Falls back to "\n" when the property is absent.
		String lineSeparator = System.getProperty("line.separator");
		if (lineSeparator == null) lineSeparator = "\n";

		String tmp = getName();
		if (tmp == null) tmp = "";
		// An unset field is written as an empty value, e.g. "<ReposName=>", which the reader turns
		// back into null.
		String txt = margin + "<ReposName="+tmp+">" + lineSeparator;

		tmp = getTimeStamp();
		if (tmp == null) tmp = "";
		txt += (margin + "<ReposTimeStamp="+tmp+">" + lineSeparator);

		// The CRC is always written as a decimal number, 0 when never set.
		tmp = Long.toString(getCRC());
		if (tmp == null) tmp = "";
		txt += (margin + "<ReposCRC="+tmp+">" + lineSeparator);

		GID irid = getIRID();
		tmp = irid==null?"":irid.toString();
		txt += (margin + "<ReposIRID="+tmp+">" + lineSeparator);

		GID ivid = getIVID();
		tmp = ivid==null?"":ivid.toString();
		txt += (margin + "<ReposIVID="+tmp+">" + lineSeparator);

		tmp = getStatus();
		if (tmp == null) tmp = "";
		// The last line has no separator; the writer appends one after this text.
		txt += (margin + "<ReposStatus="+tmp+">");

		return txt;
	}

}
