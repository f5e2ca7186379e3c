package com.elnoto.platform;

import java.lang.annotation.Annotation;

import javax.enterprise.inject.spi.CDI;

/** Static access to CDI beans from code the container does not manage. */
public class BeanHolder {

    public static <T> T getBean(Class<T> type, Annotation... qualifiers) {
        return CDI.current().select(type, qualifiers).get();
    }
}
