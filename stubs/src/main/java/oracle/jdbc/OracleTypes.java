/*
 * Stand-in for the vendor's JDBC type codes (oracle.jdbc.OracleTypes), which no public registry
 * serves: only the cursor type that SqlConnection registers for a ref cursor out parameter, as the
 * standard JDBC code that the PostgreSQL driver behind the stand-in connection takes for one.
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes
{
  public static final int CURSOR = Types.REF_CURSOR;
}
