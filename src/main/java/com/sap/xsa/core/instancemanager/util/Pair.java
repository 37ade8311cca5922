/*
 * Holds two values of any types in final fields, so a method can return both together, such as a
 * response code with its parsed body.
 */
package com.sap.xsa.core.instancemanager.util;

public class Pair<A, B>
{
    private final A first;
    private final B second;

    public Pair( final A first, final B second )
    {
        this.first = first;
        this.second = second;
    }

    public A getFirst()
    {
        return first;
    }

    public B getSecond()
    {
        return second;
    }
}
