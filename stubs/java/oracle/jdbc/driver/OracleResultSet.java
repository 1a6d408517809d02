/*
 * Stand-in for the database vendor's JDBC interface of the same name, which can't be had here.
 * The project casts result sets to it and calls only the java.sql members.
 */
package oracle.jdbc.driver;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet
{
}
