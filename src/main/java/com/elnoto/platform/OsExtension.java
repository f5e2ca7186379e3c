/*
 * CDI portable extension that, while the container scans bean types, vetoes those marked for the
 * other operating system. Of a Linux/Windows pair, only the one matching the running system
 * becomes a bean.
 */
package com.elnoto.platform;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.platform.os.windows.Windows;

import java.lang.annotation.Annotation;
import java.util.Locale;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessAnnotatedType;
import javax.enterprise.inject.spi.WithAnnotations;

/** Vetoes the bean variants marked for the other operating system, so each pair resolves to one bean. */
public class OsExtension implements Extension {

    <T> void vetoOtherOs(@Observes @WithAnnotations({Linux.class, Windows.class}) ProcessAnnotatedType<T> event) {
        // A missing os.name reads as empty and counts as non-Windows, so Windows-marked types are
        // vetoed. A type marked with both annotations is vetoed on either system.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        Class<? extends Annotation> other = windows ? Linux.class : Windows.class;
        if (event.getAnnotatedType().isAnnotationPresent(other)) {
            event.veto();
        }
    }
}
