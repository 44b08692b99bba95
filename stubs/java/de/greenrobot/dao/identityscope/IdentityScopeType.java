package de.greenrobot.dao.identityscope;

/** Stands in for the modified greenDAO fork: Session keeps one entity object per key in a session. */
public enum IdentityScopeType {
    Session, None
}
