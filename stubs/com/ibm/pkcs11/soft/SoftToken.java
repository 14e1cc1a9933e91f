/*
 * Stand-in for a PKCS#11 token library (test code, not part of the jar).
 * A real PKCS11 object talks to a cryptographic device through its native
 * library; this one keeps its library information and its slots in memory,
 * and a token is inserted into or removed from a slot by calling insert or
 * remove.
 */
package com.ibm.pkcs11.soft;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.nat.NativePKCS11Info;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SoftToken
    extends PKCS11
{
    /**
     * A slot, which holds a token or not.
     */
    public static class Slot
        extends PKCS11Slot
    {
        boolean tokenPresent;
    }

    private final int cryptokiVersion;
    private final String manufacturerId;
    private final int flags;
    private final String libraryDescription;
    private final int libraryVersion;
    private final String wrapperVersion;
    private final Slot[] slots;
    private final LinkedList<Slot> events = new LinkedList<Slot>();

    /**
     * Constructs a library with the given information and number of
     * empty slots.
     */
    public SoftToken(int cryptokiVersion, String manufacturerId, int flags,
                     String libraryDescription, int libraryVersion,
                     String wrapperVersion, int slotCount)
    {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerId = manufacturerId;
        this.flags = flags;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
        this.wrapperVersion = wrapperVersion;
        slots = new Slot[slotCount];
        for (int i = 0; i < slotCount; i++)
            slots[i] = new Slot();
    }

    /**
     * Returns the slot at the given index.
     */
    public Slot slot(int index)
    {
        return slots[index];
    }

    /**
     * Inserts a token into the slot.
     */
    public synchronized void insert(Slot slot)
    {
        slot.tokenPresent = true;
        events.add(slot);
        notifyAll();
    }

    /**
     * Removes the token from the slot.
     */
    public synchronized void remove(Slot slot)
    {
        slot.tokenPresent = false;
        events.add(slot);
        notifyAll();
    }

    public PKCS11Info getInfo()
    {
        return new NativePKCS11Info(cryptokiVersion, manufacturerId, flags,
                                    libraryDescription, libraryVersion,
                                    wrapperVersion);
    }

    public synchronized PKCS11Slot[] getSlotList(boolean tokenPresent)
    {
        List<Slot> list = new ArrayList<Slot>();

        for (int i = 0; i < slots.length; i++) {
            if (!tokenPresent || slots[i].tokenPresent)
                list.add(slots[i]);
        }
        return list.toArray(new PKCS11Slot[list.size()]);
    }

    /**
     * Returns the next slot whose token was inserted or removed; without
     * block, <code>null</code> when there is none.
     */
    public synchronized PKCS11Slot waitForSlotEvent(boolean block)
        throws PKCS11Exception
    {
        while (block && events.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new PKCS11Exception(e.toString());
            }
        }
        return events.poll();
    }
}
