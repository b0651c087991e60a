/*
 * JUnit checks for the NaturalOrder and ReverseOrder comparator singletons. They cover sorting a
 * list each way, reversed() handing back the other singleton, and compare throwing
 * NullPointerException when either argument is null.
 */
package app.order;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class OrderTest {

    @Test
    @SuppressWarnings("unchecked")
    public void sortsBothWaysAndReversesToTheOtherSingleton() {
        List<Integer> list = new ArrayList<>(Arrays.asList(3, 1, 2));
        list.sort(NaturalOrder.INSTANCE);
        Assert.assertEquals(Arrays.asList(1, 2, 3), list);
        list.sort(ReverseOrder.INSTANCE);
        Assert.assertEquals(Arrays.asList(3, 2, 1), list);
        // assertSame, not assertEquals: reversed() must return the very instance, not an equal
        // comparator.
        assertSame(ReverseOrder.INSTANCE, NaturalOrder.INSTANCE.reversed());
        assertSame(NaturalOrder.INSTANCE, ReverseOrder.INSTANCE.reversed());
    }

    @Test
    public void refusesNull() {
        assertThrows(NullPointerException.class, () -> NaturalOrder.INSTANCE.compare(null, 1));
        assertThrows(NullPointerException.class, () -> ReverseOrder.INSTANCE.compare(1, null));
    }
}
