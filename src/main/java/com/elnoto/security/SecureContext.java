package com.elnoto.security;

import com.elnoto.libraries.security.truststore.TrustStoreService;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.utils.ProxyClass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.security.GeneralSecurityException;

import javax.enterprise.inject.Produces;
import javax.inject.Qualifier;
import javax.net.ssl.SSLContext;

/**
 * Produces the two WebUtils: @Agent for calls to the RAs (trusts the certificates of the agent's
 * trust store, no proxy) and @Cloud for calls to the VNN (JVM trust, the configured proxy).
 * They are dependent (not application scoped): WebUtils has no no-arg constructor, which a Weld
 * client proxy would need. TrustStoreService's trust managers follow the store's current content.
 */
public final class SecureContext {

    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE})
    public @interface Agent {
    }

    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE})
    public @interface Cloud {
    }

    @Produces
    @Agent
    public WebUtils agentWebUtils(TrustStoreService trustStoreService) throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustStoreService.getTrustManagers(), null);
        return new WebUtils(context, null);
    }

    @Produces
    @Cloud
    public WebUtils cloudWebUtils(ProxyClass proxy) throws GeneralSecurityException {
        return new WebUtils(SSLContext.getDefault(), proxy);
    }
}
