/*
 * Stand-in for the vendor's data source (oracle.jdbc.pool.OracleDataSource), which no public
 * registry serves. It hands on to the PostgreSQL driver: a thin URL
 * jdbc:oracle:thin:@//host:port/service or jdbc:oracle:thin:@host:port:sid becomes
 * jdbc:postgresql://host:port/<service or sid>; the connection properties go to the driver.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

public class OracleDataSource
{
    private static final Pattern SERVICE_URL = Pattern.compile("jdbc:oracle:thin:@//([^:/]+)(?::(\\d+))?/(.+)");
    private static final Pattern SID_URL = Pattern.compile("jdbc:oracle:thin:@([^:/]+):(\\d+):(.+)");

    private String user;
    private String password;
    private String url;
    private Properties connectionProperties = new Properties();

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setDriverType(String driverType)
    {
        // only the thin (pure Java) driver is stood in for
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setConnectionProperties(Properties props)
    {
        this.connectionProperties = props == null ? new Properties() : props;
    }

    public Connection getConnection() throws SQLException
    {
        Properties props = new Properties();
        props.putAll(connectionProperties);
        if (user != null)
            props.setProperty("user", user);
        if (password != null)
            props.setProperty("password", password);
        return wrap(DriverManager.getConnection(toPostgresURL(url), props));
    }

    static String toPostgresURL(String url) throws SQLException
    {
        if (url == null)
            throw new SQLException("No URL set");
        Matcher m = SERVICE_URL.matcher(url);
        if (!m.matches())
            m = SID_URL.matcher(url);
        if (!m.matches())
            throw new SQLException("Unsupported URL: " + url);
        return "jdbc:postgresql://" + m.group(1) + ":" + (m.group(2) == null ? "5432" : m.group(2)) + "/" + m.group(3);
    }

    /**
     * The connection as an OracleConnection: abort() aborts it at once, pingDatabase() asks it
     * whether it is still valid, all else goes to it.
     */
    static OracleConnection wrap(final Connection physical)
    {
        return (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] { OracleConnection.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                    {
                        if (method.getName().equals("abort") && method.getParameterCount() == 0)
                        {
                            physical.abort(Runnable::run);
                            return null;
                        }
                        if (method.getName().equals("pingDatabase"))
                            return physical.isValid(5) ? 0 : -1;
                        try
                        {
                            return method.invoke(physical, args);
                        }
                        catch (InvocationTargetException e)
                        {
                            throw e.getCause();
                        }
                    }
                });
    }
}
