/*
 * Holds one proxy configuration loaded from the database and applies it to outgoing HTTP traffic.
 * On container startup, init reads the host, port, user name and stored password into fields. It
 * then publishes them as JVM-wide proxy system properties and a default Authenticator. The same
 * fields feed the setUpProxy overloads, which configure an Apache HttpClient either on an existing
 * DefaultHttpClient or on an HttpClientBuilder. SetProxyInfo replaces the fields and writes them
 * back through ProxyDao. A null url in the fields means no proxy: isEnabled reports it, and every
 * setUpProxy overload then returns its argument unchanged.
 */
package com.elnoto.utils;

import com.elnoto.db.proxy.ProxyDao;
import com.elnoto.db.proxy.ProxyDto;
import com.elnoto.libraries.communicaton.Communication;
import com.elnoto.libraries.utils.JCIFSEngine;
import com.elnoto.libraries.utils.Proxy;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.log4j.Logger;

/**
 * Application-scoped, so one instance and one set of proxy fields is shared by all injection
 * points.
 */
@Default
@ApplicationScoped
public class ProxyClass implements Proxy {
    private static Logger log = Logger.getLogger( ProxyClass.class.getName() );
    @Inject
    private ProxyDao proxyDao;
    private ProxyDto proxyDto;

    private String url = null;
    private Integer port = null;
    private String username = null;
    /**
     * Stored form of the proxy password; each consumer decodes it with Communication.decodeBase64,
     * directly or through getDecryptedPassword, at the time of use.
     */
    private String encryptedPass = null;

    @PostConstruct
    public void init()
    {
        // The fields must be loaded first, because setSystemProxyProperties reads url, port and
        // username.
        populateFromDB();
        setSystemProxyProperties();
    }

    public String getUrl()
    {
        return url;
    }

    public Integer getPort()
    {
        return port;
    }

    public String getUsername()
    {
        return username;
    }

    private void populateFromDB()
    {
        try
        {
            // Any failure, including a null DTO from the DAO, lands in the catch and leaves the
            // proxy disabled.
            proxyDto = proxyDao.getProxyInfo();
            url = proxyDto.getProxyUrl();
            port = proxyDto.getProxyPort();
            username = proxyDto.getProxyUsername();
            encryptedPass = proxyDto.getProxyEncrPassword();
        }
        catch(Exception ex)
        {
            log.error("", ex);                
            url = null;         // set to  null on exception
            port = null;
            username = null;
            encryptedPass = null;
        }
    }

    private void setSystemProxyProperties()
    {
        // Runs only when a proxy host was loaded; these properties are JVM-wide and are not
        // cleared anywhere in this class.
        if ( url != null )
        {
            System.setProperty("java.net.useSystemProxies", "true");

            try
            {
                System.setProperty("http.proxyHost", url);
                System.setProperty("http.proxyPort", port + "");
                System.setProperty("https.proxyHost", url);
                System.setProperty("https.proxyPort", port + "");

                if ( username != null )
                {
                    // The credentials are copied into finals at startup, so a later SetProxyInfo
                    // does not change what this Authenticator answers.
                    final String finalUserName = username;
                    final String finalPassword = getDecryptedPassword();
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            // Returning null for non-proxy challenges keeps these credentials from
                            // being offered to target servers.
                            if (getRequestorType() != RequestorType.PROXY)
                                return null;
                            return (new PasswordAuthentication(finalUserName, finalPassword.toCharArray()));
                        }
                    });
                    System.setProperty("http.proxyUser", username);
                    System.setProperty("http.proxyPassword", Communication.decodeBase64(encryptedPass));
                }
            }
            catch(Exception e)
            {
                log.error("", e );
            }
        }
    }

    public String getDecryptedPassword()
    {
        return Communication.decodeBase64(encryptedPass);
    }

    /**
     * Rejects a null port without touching any state. Url and username are trimmed, so ' host ' is
     * stored as 'host', and a null url disables the proxy. The fields are assigned before the
     * database write, so on SQLException the in-memory values already hold the new settings while
     * the stored row does not, and false is returned. System properties and the default
     * Authenticator are not reapplied here.
     */
    public boolean SetProxyInfo(String url, Integer port, String username, String encryptedPassword)
    {
        if ( port == null )
            return false;

        if ( url != null )
            url = url.trim();
        if ( username != null )
            username = username.trim();

        this.url = url;
        this.port = port;
        this.username = username;
        this.encryptedPass = encryptedPassword;

        proxyDto = new ProxyDto(url, port, username, encryptedPassword);

        try
        {
            proxyDao.updateProxyInfo(proxyDto);
            return true;
        }
        catch(SQLException ex)
        {
            log.error("", ex);
            return false;
        }
    }

    /**
     * Builds one '*' per decoded character, so a three-character password gives '***'; returns
     * null when getDecryptedPassword does.
     */
    public String getAsteriskPassword()
    {
        if ( getDecryptedPassword() == null )
            return null;
        StringBuilder asterisks = new StringBuilder();
        for ( int k = 0; k < getDecryptedPassword().length(); k++ )
            asterisks.append('*');
        return asterisks.toString();
    }
    /**
     * Compares the input with the current mask, so for a three-character password only '***'
     * matches; the real password is not involved.
     */
    public boolean isAsteriskPassword(String pass)
    {
        String astPass = getAsteriskPassword();
        return (pass.equals(astPass));
    }

    public DefaultHttpClient setUpProxy(DefaultHttpClient httpClient)
    {
        // Delegates with an empty address; '' contains none of the local addresses, so the proxy
        // is applied whenever a host is configured.
        return setUpProxy(httpClient, "");
    }

    public boolean isEnabled()
    {
        return url != null;
    }

    public boolean isProxyEnabled()
    {
        return isEnabled();
    }

    public DefaultHttpClient setUpProxy(DefaultHttpClient httpClient, String serverAddress)
    {
        if ( url == null || containsLocalIP(serverAddress))
        {
            if ( serverAddress != null && !serverAddress.isEmpty() )
                log.debug("Skipping proxy for '" + serverAddress + "' addr");
            return httpClient;
        }

        log.debug("Using proxy for \"" + serverAddress + "\" address");

        HttpHost myProxy = new HttpHost(url, port);
        // DEFAULT_PROXY in the client parameters routes every request of this client through the
        // proxy host and port.
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, myProxy);

        if ( username != null )
        {
            // Replaces the JVM-wide default Authenticator on every call, not just for this client.
            Authenticator.setDefault(new ProxyAuthenticator(username, getDecryptedPassword()));
            // Proxy auth schemes are preferred in this order: Digest, then NTLM, then Basic.
            List authPrefs = new ArrayList();
            authPrefs.add("Digest");
            authPrefs.add("NTLM");              // uses Jcifs library for NTLM
            authPrefs.add("Basic");
            httpClient.getParams().setParameter(AuthPNames.PROXY_AUTH_PREF, authPrefs);
            // Registering under 'ntlm' replaces the client's built-in NTLM scheme with the
            // JCIFSEngine factory.
            httpClient.getAuthSchemes().register("ntlm", new JCIFSEngine.NTLMSchemeFactory());

            if ( username != null )
            {
                log.debug("Using credentials for http authentication");
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, getDecryptedPassword());
                NTCredentials creds2;
                // Workstation and domain come from the COMPUTERNAME and USERDOMAIN environment
                // variables; where these are unset, both are null.
                creds2 = new NTCredentials(username, getDecryptedPassword(), System.getenv("COMPUTERNAME"), System.getenv("USERDOMAIN"));
                log.debug("NTLM workstation: " + System.getenv("COMPUTERNAME"));
                log.debug("domain: " + System.getenv("USERDOMAIN"));
                httpClient.getCredentialsProvider().setCredentials(new AuthScope(this.url, this.port), creds);
                httpClient.getCredentialsProvider().setCredentials(new AuthScope(this.url, this.port), creds2);
            }
        }

        return httpClient;
    }
    /**
     * Builder variant: unlike the DefaultHttpClient overloads, it has no local-address bypass and
     * sets no scheme order or NTLM engine.
     */
    public HttpClientBuilder setUpProxy(HttpClientBuilder builder)
    {
        if ( url == null )
            return builder;
        HttpHost myProxy = new HttpHost(url, port);

        // Without a user name, only the proxy route is set and no credentials provider.
        if ( username == null )
        {
            return builder.setProxy(myProxy);
        }

        CredentialsProvider credentialsProvider = null;
        if ( username != null )
        {
            log.debug("Using credentials for http authentication");
            credentialsProvider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials1 = new UsernamePasswordCredentials(username, getDecryptedPassword());
            NTCredentials credentials2;
            credentials2 = new NTCredentials(username, getDecryptedPassword(), System.getenv("COMPUTERNAME"), System.getenv("USERDOMAIN"));
            // Both entries use the same host-and-port scope, and BasicCredentialsProvider keeps
            // one entry per scope, so the NTCredentials set next replace these.
            credentialsProvider.setCredentials(new AuthScope(this.url, this.port), credentials1);
            credentialsProvider.setCredentials(new AuthScope(this.url, this.port), credentials2);
        }

        // ProxyAuthenticationStrategy makes the built client answer proxy 407 challenges from the
        // provider above.
        return builder.setProxy(myProxy).setDefaultCredentialsProvider(credentialsProvider).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
    }

    private static boolean containsLocalIP(String url)
    {
        if (url == null)
            return false;

        List<String> addrList = new ArrayList<>();
        try
        {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements())
            {
                NetworkInterface nic = nics.nextElement();
                if (nic.isUp())
                {
                    Enumeration<InetAddress> addrs = nic.getInetAddresses();
                    while (addrs.hasMoreElements())
                    {
                        InetAddress addr = addrs.nextElement();
                        String ipString = addr.toString();
                        addrList.add(ipString.substring(1));
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        // Added after the interface scan, so these two names are still checked when enumeration
        // failed and the list is otherwise empty.
        addrList.add("localhost");
        addrList.add("127.0.0.1");

        for (String addr: addrList)
        {
            if (url.contains(addr))
                return true;
        }
        return false;
    }

    /**
     * Same proxy-only rule as the anonymous Authenticator in setSystemProxyProperties, with the
     * credentials fixed at construction.
     */
    private static class ProxyAuthenticator extends Authenticator {
        private String user, password;

        public ProxyAuthenticator(String user, String password) {
            this.user = user;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            if (getRequestorType() != RequestorType.PROXY)
                return null;
            return new PasswordAuthentication(user, password.toCharArray());
        }
    }
}
