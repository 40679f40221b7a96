package com.belrazo.binder.model.entity;

/** A page of a binder: objectId is the binder, the id the page. */
public class BinderPage extends EntityBase {
}
