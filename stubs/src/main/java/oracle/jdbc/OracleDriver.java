/*
 * Stand-in for the vendor's JDBC driver (oracle.jdbc.OracleDriver), which no public registry
 * serves, registered with DriverManager for jdbc:oracle:thin: URLs. It hands on to the PostgreSQL
 * driver: the host, port and service name or SID of a thin URL (//host:port/service,
 * host:port:sid, or a (description=...) connect descriptor) become
 * jdbc:postgresql://host:port/<service or sid>. A failure is given the vendor error code that
 * stands for the server's answer: 1017 when the server refused the login, 1034 when it runs but
 * cannot serve the database, 17002 when nothing answered at the address.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final Pattern SERVICE_URL = Pattern.compile("//([^:/]+)(?::(\\d+))?/(.+)");
    private static final Pattern SID_URL = Pattern.compile("([^:/(]+):(\\d+):(.+)");

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        String target = url.substring(PREFIX.length());
        String host, port, database;
        Matcher m;
        if ((m = SERVICE_URL.matcher(target)).matches() || (m = SID_URL.matcher(target)).matches())
        {
            host = m.group(1);
            port = (m.group(2) == null) ? "1521" : m.group(2);
            database = m.group(3);
        }
        else
        {
            host = descriptorValue(target, "host");
            port = descriptorValue(target, "port");
            database = descriptorValue(target, "service_name");
            if (database == null)
                database = descriptorValue(target, "sid");
            if (host == null || port == null || database == null)
                throw new SQLException("Unsupported URL: " + url, "08001", 17002);
        }
        try
        {
            return DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + database, info);
        }
        catch (SQLException e)
        {
            throw new SQLException(e.getMessage(), e.getSQLState(), vendorCode(e.getSQLState()), e);
        }
    }

    private static int vendorCode(String sqlState)
    {
        if (sqlState == null)
            return 17002;
        if (sqlState.startsWith("28"))
            return 1017;
        if (sqlState.equals("3D000") || sqlState.startsWith("57"))
            return 1034;
        return 17002;
    }

    private static String descriptorValue(String descriptor, String name)
    {
        Matcher m = Pattern.compile("\\(\\s*" + name + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE)
                           .matcher(descriptor);
        return m.find() ? m.group(1) : null;
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.toLowerCase().startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
