package jp.tormetia.support;

public abstract class CustomURIHandler$Handler$$CC {
    /**
     * Always returns false, like the Handler interface's static matches.
     */
    public static boolean matches$$STATIC$$(String uri) {
    return false;
  }
}
