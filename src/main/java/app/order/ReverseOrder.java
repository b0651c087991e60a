/*
 * Orders Comparable values in descending natural order through one shared instance; reversed()
 * hands back NaturalOrder's singleton.
 */
package app.order;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

/**
 * A comparator that orders [Comparable] objects in reversed natural order.
 */
final class ReverseOrder implements Comparator {
	public int compareDescending(Comparable a, Comparable b) {
		Intrinsics.checkNotNullParameter(a, "a");
		Intrinsics.checkNotNullParameter(b, "b");
		// Swapping the arguments gives descending order: compare(1, 2) calls 2.compareTo(1), which
		// is positive, so 2 sorts first.
		return b.compareTo(a);
	}

	@Override
	public int compare(Object first, Object second) {
		return this.compareDescending((Comparable)first, (Comparable)second);
	}
	public static final ReverseOrder INSTANCE = new ReverseOrder();

	@Override
	public final Comparator reversed() {
		return NaturalOrder.INSTANCE;
	}

	private ReverseOrder() {
	}
}
