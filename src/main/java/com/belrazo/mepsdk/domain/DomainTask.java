/*
 * Holds a parameter fixed at construction for onExecute, which subclasses implement to act on the
 * result handed to them.
 */
package com.belrazo.mepsdk.domain;

/** Work that runs once the SDK core is ready for a domain, given what the executor yields (R), set up with a P. */
public abstract class DomainTask<R, P> {
    protected final P param;

    protected DomainTask(P param) {
        this.param = param;
    }

    public abstract void onExecute(R result);
}
