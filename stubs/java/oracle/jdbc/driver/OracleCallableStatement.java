/*
 * Stand-in for the database vendor's JDBC interface of the same name, which can't be had here.
 * The project casts statements to it and calls only the java.sql members.
 */
package oracle.jdbc.driver;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement
{
}
