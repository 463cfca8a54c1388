/*
 * Pairs an object with the security context in force when the key is built, so equal objects
 * created under different contexts give distinct keys; hashCode and equals combine both parts.
 */
package com.ibm.jsse2;

class ContextKey {

    private static Object DEFAULT_CONTEXT = new Object();

    private Object object;
    private Object context;

    /**
     * Falls back to one shared sentinel when no security manager is installed or it reports no
     * context, so the stored context is never null and hashCode can always call it.
     */
    static Object currentContext() {
        SecurityManager security = System.getSecurityManager();
        Object context = null;
        if (security != null) {
            context = security.getSecurityContext();
        }
        if (context == null) {
            context = DEFAULT_CONTEXT;
        }
        return context;
    }

    ContextKey(Object object) {
        this.object = object;
        this.context = currentContext();
    }

    Object getObject() {
        return object;
    }

    Object getContext() {
        return context;
    }

    public int hashCode() {
        return object.hashCode() ^ context.hashCode();
    }

    public boolean equals(Object obj) {
        return obj instanceof ContextKey
            && ((ContextKey) obj).object.equals(this.object)
            && ((ContextKey) obj).context.equals(this.context);
    }

}
