// Stand-in for the shared library's bean registration annotation; the stand-in host creates beans with new.
package kd.fi.arapcommon.dev.beanfactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Service {

    Scope scope();
}
