package com.qihoo.persistence;

/**
 * Stand-in for the base entity class of the persistence library that {@code com.qihoo.model.BaseModel}
 * extends. The library is not here, and BaseModel calls none of its members.
 */
public abstract class AbsTableEntity {
}
