package com.belrazo.binder.model.vo;

/**
 * Privilege bit mask the org grants to one binder member role (owner, editor or viewer).
 */
public class BinderMemberPrivileges
{
    private final long privileges;

    public BinderMemberPrivileges(long privileges)
    {
        this.privileges = privileges;
    }

    public long getPrivileges()
    {
        return privileges;
    }
}
