// Stand-in for the shared library's bean scopes.
package kd.fi.arapcommon.dev.beanfactory;

public enum Scope {
    Prototype
}
