package com.talsano.shortcut;

/**
 * This type only aggregates interfaces and declares no members of its own.
 */
public abstract class ComponentHolderBase implements v5.a_2,
    dagger.hilt.android.internal.managers.a_2.a_3,
    dagger.hilt.android.internal.managers.c.c_2,
    a6.a_2{
}
