/*
 * Orders Comparable values in ascending natural order through one shared instance, and pairs with
 * ReverseOrder so each comparator's reversed() returns the other's singleton.
 */
package app.order;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

/**
 * A comparator that orders [Comparable] objects using their natural order.
 */
final class NaturalOrder implements Comparator {

	public int compareAscending(Comparable a, Comparable b) {
		Intrinsics.checkNotNullParameter(a, "a");
		Intrinsics.checkNotNullParameter(b, "b");
		return a.compareTo(b);
	}

	@Override
	public int compare(Object first, Object second) {
		return this.compareAscending((Comparable)first, (Comparable)second);
	}

	public static final NaturalOrder INSTANCE = new NaturalOrder();

	@Override
	public final Comparator reversed() {
		return ReverseOrder.INSTANCE;
	}

	private NaturalOrder() {

	}
}
