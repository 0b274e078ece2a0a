/*
 * Comparators over locomotives that group them by accessory and rank them inside the accessory's
 * block list. After an optional first length check, every constant separates locomotives with and
 * without an accessory. It then orders different accessories by name and finally compares
 * position, pass or shuttle values in the shared group. Where a null accessory, a missing group
 * entry or a zero value lands differs per constant.
 */
package app.pathing;

import app.layout.model2.Accessory;
import app.layout.model2.BlockList;
import app.layout.model2.ControllerAccessory;
import app.layout.model2.Locomotive4;

import java.util.Comparator;

public enum Ordering implements Comparator<Locomotive4> {
	/**
	 * Uses the length with an ascending comparing, then the pass value with a descending comparing
	 */
	LENGTH {
		// No accessory sorts first, an entry missing from the group sorts last, and a zero pass
		// sorts first. Example: equal lengths, same accessory, passes 3 and 5 give 5 - 3 = 2, so
		// the pass-3 entry goes after the pass-5 one.
		@Override
		public int compare(Locomotive4 lhs, Locomotive4 rhs) {
			final int c;
			if ((c = Float.compare(lhs.getLength(), rhs.getLength())) != 0)
				return c;

			final Accessory lhsIx = lhs.getAccessory();
			final Accessory rhsIx = rhs.getAccessory();
			if (lhsIx == null)
				return rhsIx != null ? -1 : 0;
			if (rhsIx == null)
				return 1;
			// Distinct accessories are ordered by name alone, so two different accessories sharing
			// a name compare as 0.
			if (lhsIx != rhsIx)
				return lhsIx.getName().compareTo(rhsIx.getName());
			final BlockList group = lhsIx.getGroup();
			final int lhsX = group.indexOf(lhs), rhsX = group.indexOf(rhs);
			if (lhsX < 0)
				return rhsX >= 0 ? 1 : 0;
			if (rhsX < 0)
				return -1;
			final int lhsP = group.get(lhsX).getPass(), rhsP = group.get(rhsX).getPass();
			if (lhsP == 0)
				return rhsP != 0 ? -1 : 0;
			if (rhsP == 0)
				return 1;
			return rhsP - lhsP;
		}
	}, /**
		 * Ignores length and uses the order with an ascending comparing
		 */
	ORDER {
		// Here a locomotive without an accessory sorts last. Within one accessory the raw index
		// difference decides: indexes 4 and 1 give 3, placing the first after the second.
		@Override
		public int compare(Locomotive4 lhs, Locomotive4 rhs) {
			final Accessory lhsIx = lhs.getAccessory();
			final Accessory rhsIx = rhs.getAccessory();
			if (lhsIx == null)
				return rhsIx == null ? 0 : 1;
			if (rhsIx == null)
				return -1;
			if (lhsIx != rhsIx)
				return lhsIx.getName().compareTo(rhsIx.getName());
			final BlockList group = lhsIx.getGroup();
			return group.indexOf(lhs) - group.indexOf(rhs);
		}
	}, /**
		 * Uses the pass value with an ascending comparing, entries without one last
		 */
	PASS {
		// No accessory sorts first and a zero pass sorts last; otherwise passes ascend, so passes
		// 2 and 7 give -5 and the pass-2 entry comes first.
		@Override
		public int compare(Locomotive4 lhs, Locomotive4 rhs) {
			final Accessory lhsIx = lhs.getAccessory();
			final Accessory rhsIx = rhs.getAccessory();
			if (lhsIx == null)
				return rhsIx != null ? -1 : 0;
			if (rhsIx == null)
				return 1;
			if (lhsIx != rhsIx)
				return lhsIx.getName().compareTo(rhsIx.getName());
			final BlockList group = lhsIx.getGroup();
			final int lhsX = group.indexOf(lhs), rhsX = group.indexOf(rhs);
			if (lhsX < 0)
				return rhsX >= 0 ? 1 : 0;
			if (rhsX < 0)
				return -1;
			final int lhsP = group.get(lhsX).getPass(), rhsP = group.get(rhsX).getPass();
			if (lhsP == 0)
				return rhsP != 0 ? 1 : 0;
			if (rhsP == 0)
				return -1;
			return lhsP - rhsP;
		}
	}, /**
		 * Same as pass, falls back on the length
		 */
	PASS_LENGTH {
		@Override
		public int compare(Locomotive4 lhs, Locomotive4 rhs) {
			int c;
			// Length only decides when PASS returns 0, for example when both have no accessory or
			// both have a zero pass.
			return (c = Ordering.PASS.compare(lhs, rhs)) == 0 ? Float.compare(lhs.getLength(), rhs.getLength()) : c;
		}
	}, /**
		 * Same as pass, falls back on the order
		 */
	PASS_ORDER {
		// Repeats PASS's checks but breaks equal or both-zero passes by group index, so such
		// entries keep the block list's order.
		@Override
		public int compare(Locomotive4 lhs, Locomotive4 rhs) {
			final Accessory lhsIx = lhs.getAccessory();
			final Accessory rhsIx = rhs.getAccessory();
			if (lhsIx == null)
				return rhsIx != null ? -1 : 0;
			if (rhsIx == null)
				return 1;
			if (lhsIx != rhsIx)
				return lhsIx.getName().compareTo(rhsIx.getName());
			final BlockList group = lhsIx.getGroup();
			final int lhsX = group.indexOf(lhs), rhsX = group.indexOf(rhs);
			if (lhsX < 0)
				return rhsX >= 0 ? 1 : 0;
			if (rhsX < 0)
				return -1;
			final int lhsP = group.get(lhsX).getPass(), rhsP = group.get(rhsX).getPass();
			if (lhsP == 0)
				return rhsP == 0 ? lhsX - rhsX : 1;
			if (rhsP == 0)
				return -1;
			return lhsP == rhsP ? lhsX - rhsX : lhsP - rhsP;
		}
	}, /**
		 * Uses the shuttle value with an ascending comparing, entries without one last
		 */
	SHUTTLE {
		// Mirrors PASS with getShuttle, except that a locomotive without an accessory sorts last
		// rather than first.
		@Override
		public int compare(Locomotive4 lhs, Locomotive4 rhs) {
			final Accessory lhsIx = lhs.getAccessory();
			final Accessory rhsIx = rhs.getAccessory();
			if (lhsIx == null)
				return rhsIx != null ? 1 : 0;
			if (rhsIx == null)
				return -1;
			if (lhsIx != rhsIx)
				return lhsIx.getName().compareTo(rhsIx.getName());
			final BlockList group = lhsIx.getGroup();
			final int lhsX = group.indexOf(lhs), rhsX = group.indexOf(rhs);
			if (lhsX < 0)
				return rhsX >= 0 ? 1 : 0;
			if (rhsX < 0)
				return -1;
			final int lhsS = group.get(lhsX).getShuttle(), rhsS = group.get(rhsX).getShuttle();
			if (lhsS == 0)
				return rhsS != 0 ? 1 : 0;
			if (rhsS == 0)
				return -1;
			return lhsS - rhsS;
		}
	}, /**
		 * Same as shuttle, falls back on the length
		 */
	SHUTTLE_LENGTH {
		@Override
		public int compare(Locomotive4 lhs, Locomotive4 rhs) {
			int c;
			return (c = Ordering.SHUTTLE.compare(lhs, rhs)) == 0 ? Float.compare(lhs.getLength(), rhs.getLength()) : c;
		}
	}, /**
		 * Same as shuttle, falls back on the order
		 */
	SHUTTLE_ORDER {
		// Like SHUTTLE, with equal or both-zero shuttle values ordered by position in the block
		// list.
		@Override
		public int compare(Locomotive4 lhs, Locomotive4 rhs) {
			final Accessory lhsIx = lhs.getAccessory();
			final Accessory rhsIx = rhs.getAccessory();
			if (lhsIx == null)
				return rhsIx != null ? 1 : 0;
			if (rhsIx == null)
				return -1;
			if (lhsIx != rhsIx)
				return lhsIx.getName().compareTo(rhsIx.getName());
			final BlockList group = lhsIx.getGroup();
			final int lhsX = group.indexOf(lhs), rhsX = group.indexOf(rhs);
			if (lhsX < 0)
				return rhsX >= 0 ? 1 : 0;
			if (rhsX < 0)
				return -1;
			final int lhsS = group.get(lhsX).getShuttle(), rhsS = group.get(rhsX).getShuttle();
			if (lhsS == 0)
				return rhsS == 0 ? lhsX - rhsX : 1;
			if (rhsS == 0)
				return -1;
			return lhsS == rhsS ? lhsX - rhsX : lhsS - rhsS;
		}
	}
}
