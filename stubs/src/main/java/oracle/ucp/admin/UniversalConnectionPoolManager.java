/*
 * Stand-in for the vendor's pool manager (oracle.ucp.admin), which no public registry serves.
 */
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPoolException;

public interface UniversalConnectionPoolManager
{
    public void setJmxEnabled(boolean enabled) throws UniversalConnectionPoolException;
}
