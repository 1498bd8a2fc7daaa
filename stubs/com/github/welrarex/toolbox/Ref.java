package com.github.welrarex.toolbox;

/**
 * Stand-in for the maker's common library (not served by any registry): a holder of one object that
 * another thread may set.
 */
public class Ref {
    private volatile Object object;

    public static Ref create(Object object) {
        Ref ref = new Ref();
        ref.object = object;
        return ref;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
