package com.belrazo.binder.model.entity;

/** The actor of a binder item: objectId is the binder, the id the actor. */
public class Actor extends EntityBase {
}
