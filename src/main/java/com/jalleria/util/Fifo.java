/*
 * Thread-safe first-in first-out queue over a Vector: writers append at the tail, unread puts an
 * item back at the head so it is read next, and read blocks until an item is available.
 */
package com.jalleria.util;

//===============================================================
//Class  : FIFO
//Description : Queue up objects
//===============================================================
public class Fifo
        extends java.util.Observable
{

    protected java.util.Vector v;

    public Fifo()
    {
        this(16);
    }

    public Fifo(int s)
    {
        v = new java.util.Vector(s);
    }

    public synchronized void write(Object o)
    {
        v.addElement(o);
        // Wakes one thread waiting in read; it holds the same monitor, so it sees the new element.
        notify();
    }

    public synchronized void unread(Object o)
    {
        v.insertElementAt(o, 0);
        notify();
    }

    /**
     * Removes and returns the head, waiting while the queue is empty.
     */
    public synchronized Object read()
    {

        // Rechecks after each wakeup, and a swallowed interrupt makes the thread keep waiting
        // instead of returning without an item.
        while (v.size() == 0)
        {
            try
            {
                wait();
            }
            catch (java.lang.InterruptedException e)
            {
            }
        }

        Object o = v.elementAt(0);
        v.removeElementAt(0);

        return o;

    }

    public boolean isEmpty()
    {
        return v.isEmpty();
    } //isEmpty()

    public synchronized int size()
    {
        return (v.size());
    } // size

    public synchronized void empty()
    {
        v.removeAllElements();
    } //empty
} // class Fifo
