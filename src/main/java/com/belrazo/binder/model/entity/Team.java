package com.belrazo.binder.model.entity;

/** A team of the signed-in user: objectId is the user, the id the team. */
public class Team extends EntityBase {
}
