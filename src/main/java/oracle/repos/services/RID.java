package oracle.repos.services;

/**
 * A reference to one version of a repository object: the object's IRID and the version's IVID.
 */
public class RID
{
   private final GID m_irid;
   private final GID m_ivid;

   public RID(GID irid, GID ivid)
   {
      m_irid = irid;
      m_ivid = ivid;
   }

   /**
    * @throws NumberFormatException if either id is not a decimal number
    */
   public RID(String strIRID, String strIVID)
   {
      this(new GID(strIRID), new GID(strIVID));
   }

   public GID getIRID()
   {
      return m_irid;
   }

   public GID getIVID()
   {
      return m_ivid;
   }

   public String toString()
   {
      return "RID(irid=" + m_irid + ", ivid=" + m_ivid + ")";
   }
}
