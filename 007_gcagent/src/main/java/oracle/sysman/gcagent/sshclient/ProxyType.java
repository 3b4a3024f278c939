/*
 * Kinds of proxy an SSH session can be routed through.
 */
package oracle.sysman.gcagent.sshclient;

public enum ProxyType
{
    HTTP, SOCKS4, SOCKS5
}
